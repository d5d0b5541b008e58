/*
 * Lets the user pick an email-type account, encrypts its name with an embedded RSA public key, and
 * POSTs it as JSON to a remote service. The post either files a licence request (op 5) or checks
 * activation (op 6). Each button opens an account chooser. Its result callback builds the body,
 * shows a blocking progress dialog and starts makeRequest, whose response handler branches on the
 * code passed along. For a check, the server's status is decrypted with the same key, and the
 * outcome is written to the is_pro flag in default shared preferences. The dialog field pd is
 * shared by the launch path, the response and error handlers, and the lifecycle methods that
 * dismiss it.
 */
package calbero.beep.pro;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import calbero.beep.pro.helper.Ads;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class License extends AppCompatActivity {

    private SharedPreferences mShared;
    private SharedPreferences.Editor mEditor;
    private ActionBar mActionBar;
    private ProgressDialog pd = null;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * result API requires. A cancelled chooser does nothing. On RESULT_OK the account name is read
     * (null if no data came back) and wrapped as {"data":{"acc":..., "version":...}} for op 5.
     */
    ActivityResultLauncher<Intent> mRequestLic = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            String accountName = null;
            if (data != null) {
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            }
            // Copied to a final local so the thread body can capture it.
            final String finalAccountName = accountName;
            JSONObject requestData = new JSONObject();
            try {
                JSONObject json = new JSONObject();
                json.put("acc", encryptByPublic(accountName));
                json.put("version", "8.0");
                requestData.put("data", json);
            } catch (Exception e) {
            }
            Log.d("---", requestData + " - ");
            // Indeterminate and not cancelable. It closes only through the response or error
            // handler, or through onBackPressed, onPause or onDestroy.
            pd = ProgressDialog.show(License.this, getString(R.string.app_name),
                    getString(R.string.please_wait), true, false);
            new Thread() {
                public void run() {
                    if (Build.VERSION.SDK_INT<=20) {
                        makeRequest("http://license.example/index.php?op=5&u="+finalAccountName, requestData , 5);
                    } else {
                        makeRequest("https://license.example/index.php?op=5&u="+finalAccountName, requestData , 5);
                    }
                }
            }.start();
        }
    });

    /**
     * Same flow as mRequestLic, but with its own version string and op 6. The reply goes to the
     * code 6 branch of makeRequest, which decides activation.
     */
    ActivityResultLauncher<Intent> mCheckLic = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            String accountName = null;
            if (data != null) {
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            }
            final String finalAccountName = accountName;
            JSONObject requestData = new JSONObject();
            try {
                JSONObject json = new JSONObject();
                json.put("acc", encryptByPublic(accountName));
                json.put("version", "8.0 - 8000000");
                requestData.put("data", json);
            } catch (Exception e) {
            }
            pd = ProgressDialog.show(License.this, getString(R.string.app_name),
                    getString(R.string.please_wait), true, false);
            new Thread() {
                public void run() {
                    if (Build.VERSION.SDK_INT<=20) {
                        makeRequest("http://license.example/index.php?op=6&u="+finalAccountName, requestData , 6);
                    } else {
                        makeRequest("https://license.example/index.php?op=6&u="+finalAccountName, requestData , 6);
                    }
                }
            }.start();
        }
    });

    private static final String ALGORITHM = "RSA";

    /**
     * Base64 of an X.509 SubjectPublicKeyInfo. It is used both to encrypt outgoing account names
     * and to decrypt the status the server returns for op 6.
     */
    private static final String RSA_PUBLICE = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuUnsLGyhxuMcxLhBTJ3s7idIP\r" +
            "/qzknb+znz2vV8VT1vZLOwnAaKui4Yp1hB38VsGphET2MfLA1SeM0mf1gna33EsA\r" +
            "NAZ5kKJRvvFvBecmoFyE/aJd1AV2vvDr79uJVKlLF5GVlNIhq67L9K/aXuIQpd++\r" +
            "XYeBSx2dNw/w0bH34QIDAQAB";

    /**
     * Base64-decodes content, then decrypts it with the public key in 128-byte chunks. Each chunk
     * must be one whole RSA block. The plaintexts are concatenated and read as UTF-8; e.g. 256
     * decoded bytes take two doFinal calls. Any failure returns null, which makeRequest treats as
     * not activated.
     */
    public static String decryptByPublic(String content) {
        try {
            PublicKey publicKey = getPublicKeyFromX509(ALGORITHM, RSA_PUBLICE);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            InputStream ins = new ByteArrayInputStream(Base64.decode(content, Base64.DEFAULT));
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            byte[] buf = new byte[128];
            int bufl;
            while ((bufl = ins.read(buf)) != -1) {
                byte[] block;
                // A full read reuses buf directly. A short final read is copied to an exact-size
                // array so doFinal never sees stale bytes from the previous chunk.
                if (buf.length == bufl) {
                    block = buf;
                } else {
                    block = new byte[bufl];
                    for (int i = 0; i < bufl; i++) {
                        block[i] = buf[i];
                    }
                }
                writer.write(cipher.doFinal(block));
            }
            return new String(writer.toString("utf-8"));
        } catch (Exception e) {
           return null;
        }
    }

      /**
       * Encrypts the whole UTF-8 string in a single doFinal, so it must fit one PKCS#1 block (key
       * size minus 11 bytes). The result is Base64 with line breaks. Any exception, including a
       * null content, yields null.
       */
      public static String encryptByPublic(String content) {
        try {
            PublicKey publicKey = getPublicKeyFromX509(ALGORITHM, RSA_PUBLICE);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] bytes = cipher.doFinal(content.getBytes("UTF-8"));
            return new String(Base64.encode(bytes, Base64.DEFAULT));
         } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the Base64 DER key and builds a PublicKey for the given algorithm.
     */
    private static PublicKey getPublicKeyFromX509(String algorithm, String bysKey) throws Exception {
        byte[] decodedKey = Base64.decode(bysKey, Base64.DEFAULT);
        X509EncodedKeySpec x509 = new X509EncodedKeySpec(decodedKey);
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        return keyFactory.generatePublic(x509);
    }

    /**
     * Opens the system account chooser limited to these account types, always prompting. If no
     * chooser can be started, the exception is printed and the screen stays as is.
     */
    private void requestLic () {
        try {
            Intent accountIntent = AccountManager.newChooseAccountIntent(null,null,
                    new String[] { "com.google", "com.google.android.legacyimap", "com.android.email","com.android.imap" },
                    true, null, null, null, null);
            mRequestLic.launch(accountIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkLic () {
        try {
            Intent accountIntent = AccountManager.newChooseAccountIntent(null,null,
                    new String[] { "com.google", "com.google.android.legacyimap", "com.android.email","com.android.imap" },
                    true, null, null, null, null);
            mCheckLic.launch(accountIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a View so it can serve as a layout onClick handler; it starts the request flow.
     */
    public void btn1Clicked (View v) {
        requestLic();
    }

    /**
     * Starts the activation-check flow.
     */
    public void btn2Clicked (View v) {
        checkLic();
    }

    /**
     * Posts para as the JSON body to url. The code selects the response branch: 5 reports a
     * request, 6 decides activation. A new queue is created per call and caching is off.
     */
    public void makeRequest(String url, JSONObject para, int code) {
        JsonObjectRequest jsonObject = new JsonObjectRequest(
                com.android.volley.Request.Method.POST,
                url, para,
                response -> {
                    // Only status "ok" writes text to the info view. Other statuses just close the
                    // dialog. A missing status or account key throws JSONException, which shows
                    // lic_error.
                    if (code==5) {
                        if (response != null) {
                            pd.dismiss();
                            String status;
                            String acc;
                            String sss;
                            try {
                                status = response.getString("status");
                                acc = response.getString("account");
                                if (status.equals("ok")) {
                                    sss = getString(R.string.request_lic_success) + ", "+getString(R.string.alarm_name)+": "+acc;
                                    Toast.makeText(App.This, R.string.request_lic_success, Toast.LENGTH_SHORT).show();
                                    final String finalSss = sss;
                                    runOnUiThread(() -> ((TextView) findViewById(R.id.info)).setText(finalSss));
                                }
                            } catch (JSONException e) {
                                Toast.makeText(App.This, R.string.lic_error, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }
                    if (code==6) {
                        if (response != null) {
                            pd.dismiss();
                            String status;
                            String acc;
                            String sss;
                            try {
                                status = response.getString("status");
                                acc = response.getString("account");
                                // An example outcome: "1||…" activates; "2||…" shows not-found;
                                // anything else, including a null from failed decryption, shows
                                // not-success.
                                sss = decryptByPublic(status);
                                String ssstoast = getString(R.string.app_activation_not_success);
                                boolean ret = sss != null && sss.startsWith("1||");
                                // Written on every parsed reply before the UI changes, so a later
                                // failed check clears an earlier true.
                                mShared.edit().putBoolean("is_pro", ret).apply();
                                if (ret)
                                    ssstoast = getString(R.string.app_activation_success) + "\n" + getString(R.string.alarm_name) + ": " + acc;
                                // Checked after the success text is chosen. A "2||" status cannot
                                // also start with "1||", so it only replaces the default message.
                                if (sss != null && sss.startsWith("2||")) {
                                    ssstoast = getString(R.string.app_activation_not_found);
                                }
                                final String finalSss = ssstoast;
                                runOnUiThread(() -> ((TextView) findViewById(R.id.info)).setText(finalSss));
                                Toast.makeText(App.This, ssstoast, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                Toast.makeText(App.This, R.string.lic_error, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }
                }, error -> {
            // Runs after retries are exhausted, on HTTP errors, or when the body is not JSON.
            // Shows network_error in a toast and in the info view.
            Toast.makeText(App.This, R.string.network_error, Toast.LENGTH_SHORT).show();
            runOnUiThread(() -> ((TextView) findViewById(R.id.info)).setText(R.string.network_error));
            pd.dismiss();
        });
        RequestQueue queue = Volley.newRequestQueue(this);
        jsonObject.setShouldCache(false);
        // Starts with a 3000 ms timeout, allows the default number of retries, and grows the
        // timeout by the default backoff multiplier on each retry.
        jsonObject.setRetryPolicy(new DefaultRetryPolicy(3000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObject);
    }

    @Override
    public void onBackPressed() {
        // The catch covers pd still being null when no request was ever started.
        try {
            pd.dismiss();
        } catch (Exception e) {
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is stored first, since the preferences, the toasts in the
        // handlers and other App helpers read App.This.
        App.This = getApplicationContext();
        mShared = PreferenceManager.getDefaultSharedPreferences(App.This);
        boolean theme = App.Theme();
        // The theme must be set before setContentView so the layout inflates with it.
        setTheme(theme ? R.style.ThemeAppDark : R.style.ThemeAppLight);
        setContentView(R.layout.activity_license);
        // Only the dark theme recolors the status bar, and only on API 21 and later, where
        // setStatusBarColor exists.
        if (theme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.dark_primary_dark));
        }
        mActionBar = getSupportActionBar();
        mActionBar.setTitle(R.string.app_name_buy);
        Button but = findViewById(R.id.button1);
        // button1 is disabled once App.ProCheck() reports true.
        if (App.ProCheck()) {
            but.setEnabled(false);
        }
        Ads.showBanner(App.This, this, null, 0);
        TextView sss = findViewById(R.id.step_3);
        // Tapping step_3 opens the privacy policy page in a browser.
        sss.setOnClickListener(v-> {
            Intent browserIntent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/apps/privacy_policy.htm"));
            startActivity(browserIntent);
        });

    }

    /**
     * A long press on Back behaves like a normal Back press, including closing the dialog.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Closes the dialog so it does not outlive the window. A reply arriving later calls
        // dismiss again on the same dialog.
        super.onPause();
        try {
            pd.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            pd.dismiss();
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
