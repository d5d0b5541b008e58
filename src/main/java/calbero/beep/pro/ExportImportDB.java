/*
 * Backs up and restores the app's local alarms SQLite database in two ways: as a raw file copy
 * through a system document picker, or as JSON exchanged with a backup server through Volley. The
 * six button handlers call private starters, and each starter launches an intent through one of
 * the result launchers declared as fields. File export and import copy bytes between the database
 * file and the picked document. Each cloud action first opens an account chooser; its callback
 * shows the shared progress dialog in pd and then calls makeRequest from a worker thread with an
 * op code (1 import, 2 export, 3 delete, 4 check). The listeners built in makeRequest branch on
 * that code to update the database or show a message, dismiss the dialog, and on most success
 * paths reopen Main.
 */
package calbero.beep.pro;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import calbero.beep.pro.helper.Ads;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All launchers are created in field initializers, so they are registered while the activity is
 * being constructed; AndroidX requires registerForActivityResult to run before the activity
 * reaches the STARTED state.
 */
public class ExportImportDB extends AppCompatActivity {

    //save and restore files to sdcard

    private static final int INITIAL_REQUEST=1337;
    /**
     * Both storage permissions are requested together in onCreate whenever either one is missing.
     */
    private static final String[] INITIAL_PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private ActionBar mActionBar;

    /**
     * Shared by every cloud path: it is assigned just before a request is started and dismissed
     * inside the listeners in makeRequest, so a dialog must exist before makeRequest runs or those
     * dismiss calls will find null.
     */
    private ProgressDialog pd = null;

    /**
     * Receives the account chosen for a cloud export and hands its name to printTableData, which
     * reads the table and posts it. A cancelled chooser (any result code other than OK) does
     * nothing.
     */
    ActivityResultLauncher<Intent> mCloudDB = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            String accountName = null;

            if (data != null) {
                // When the result carries no data the name stays null, and string concatenation
                // later appends it to the query as the text null.
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            }

            try {
                // Only printTableData's throws clause makes this catch necessary.
                printTableData(accountName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    });

    ////cloud
    ActivityResultLauncher<Intent> mDeleteCloudDB = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Account-chooser callback for deleting the cloud copy; it sends op 3, which the listener
        // answers with a delete message and a return to Main.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            String accountName = null;

            if (data != null) {
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            }

            // Shown on the main thread before the worker starts, so the listeners always find a
            // dialog to dismiss.
            pd = ProgressDialog.show(ExportImportDB.this, getString(R.string.app_name), getString(R.string.please_wait), true, false);

            // Create new thread to get info from server
            final String finalAccountName = accountName;
            // The request is queued from a worker thread; Volley delivers the listener callbacks
            // on the main thread by default, so the toasts and startActivity calls in makeRequest
            // run on the UI thread.
            new Thread() {
                @Override
                public void run() {

                    // Devices at or below KITKAT_WATCH (API 20) use plain http; newer ones use
                    // https against the same path and query.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                        makeRequest("http://backup.example/index.php?op=3&u=" + finalAccountName, null, 3);
                    } else {
                        makeRequest("https://backup.example/index.php?op=3&u=" + finalAccountName, null, 3);
                    }
                }
            }.start();
        }
    });

    ActivityResultLauncher<Intent> mImportCloudDB = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Account-chooser callback for restoring from the cloud; op 1 makes the listener replace
        // every row of the local alarms table with the rows the server returns.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            String accountName = null;

            if (data != null) {
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            }

            pd = ProgressDialog.show(ExportImportDB.this, getString(R.string.app_name), getString(R.string.please_wait), true, false);

            // Create new thread to get info from server
            final String finalAccountName = accountName;
            new Thread() {
                @Override
                public void run() {

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                        makeRequest("http://backup.example/index.php?op=1&u=" + finalAccountName, null, 1);
                    } else {
                        makeRequest("https://backup.example/index.php?op=1&u=" + finalAccountName, null, 1);
                    }
                }
            }.start();
        }
    });

    ActivityResultLauncher<Intent> mCheckCloudDB = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Account-chooser callback for checking the cloud copy; op 4 makes the listener show the
        // server's status string, or a failure message when that status is "error".
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            String accountName = null;

            if (data != null) {
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            }

            pd = ProgressDialog.show(ExportImportDB.this, getString(R.string.app_name), getString(R.string.please_wait), true, false);

            // Create new thread to get info from server
            final String finalAccountName = accountName;
            new Thread() {
                @Override
                public void run() {

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                        makeRequest("http://backup.example/index.php?op=4&u=" + finalAccountName, null, 4);
                    } else {
                        makeRequest("https://backup.example/index.php?op=4&u=" + finalAccountName, null, 4);
                    }
                }
            }.start();
        }
    });


    ActivityResultLauncher<Intent> mExportDB = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

        Log.d("---", "pass_1 - "+result);

        // Copies the live database file into the document the user just created.
        if (result.getResultCode() == RESULT_OK) {

            // The absolute path is built under the data directory from the package name, and it is
            // the same file that openOrCreateDatabase("alarms.sqlite3") opens elsewhere in this
            // class.
            File currentDB = new File(Environment.getDataDirectory(), "/data/calbero.beep.pro/databases/alarms.sqlite3");
            FileDescriptor fileDescriptor = null;

            Uri dst = null;

            Intent data = result.getData();
            if (data != null) {
                dst = data.getData();

            }

            if (dst != null) {

                try {
                    // Mode "w" opens the picked document for writing through the content resolver.
                    fileDescriptor = App.This.getContentResolver().openFileDescriptor(dst, "w").getFileDescriptor();
                    FileChannel target = new FileOutputStream(fileDescriptor).getChannel();
                    FileChannel source = new FileInputStream(currentDB).getChannel();
                    // Copies source.size() bytes into the target starting at position 0, so the
                    // document receives the whole database file in one call.
                    target.transferFrom(source, 0, source.size());
                    source.close();
                    target.close();
                    // The toast and the return to Main happen only when the copy succeeds; any
                    // exception thrown while copying skips both and the user sees nothing.
                    Toast.makeText(App.This, R.string.export_success, Toast.LENGTH_SHORT).show();

                    try {
                        startActivity(new Intent(App.This, Main.class));
                    } catch (Throwable e) {

                    }

                } catch (Exception e) {
                }

            }
            else {
                Log.d("SAF","No Result");
            }
        }
    });




    ActivityResultLauncher<Intent> mImportDB = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

        if (result.getResultCode() == RESULT_OK) {

            File currentDB = new File(Environment.getDataDirectory(), "/data/calbero.beep.pro/databases/alarms.sqlite3");
            Uri src = null;

            Intent data = result.getData();
            if (data != null) {
                src = data.getData();

            }

            if (src != null) {

                try {

                    InputStream inputStream =  getContentResolver().openInputStream(src);
                    OutputStream outputStream = new FileOutputStream(currentDB);

                    // Copies in 1 KB chunks; read returns -1 at end of stream, which ends the
                    // loop. For example, a 2500-byte file is copied as 1024 + 1024 + 452 bytes.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }

                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();

                    Toast.makeText(App.This, R.string.import_success, Toast.LENGTH_SHORT).show();

                } catch (IOException e) {

                    // The return skips the jump to Main, leaving the user on this screen after a
                    // failed copy.
                    Toast.makeText(App.This, R.string.import_failure, Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    startActivity(new Intent(App.This, Main.class));
                } catch (Throwable e) {

                }

            }
            else {
                Log.d("SAF","No Result");
            }
        }
    });


    private boolean canAccessStorage() {
        return(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean canReadStorage() {
        return(hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
    }


    /**
     * The account chooser is limited to the listed account types. The fourth argument,
     * alwaysPromptForAccount, is true, so the chooser appears even when only one matching account
     * exists. Its result goes to mCheckCloudDB.
     */
    private void checkCloud() {

        Intent intent;

        try {

            String types[] = {"com.google", "com.google.android.legacyimap", "com.android.email", "com.android.imap"};

            intent = AccountManager.newChooseAccountIntent(null, null, types, true, null, null, null, null);

            mCheckCloudDB.launch(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Same chooser as checkCloud; its result goes to mDeleteCloudDB.
     */
    private void deleteCloud() {

        Intent intent;

        try {

            String types[] = {"com.google", "com.google.android.legacyimap", "com.android.email", "com.android.imap"};

            intent = AccountManager.newChooseAccountIntent(null, null, types, true, null, null, null, null);

            mDeleteCloudDB.launch(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Same chooser as checkCloud; its result goes to mCloudDB, which uploads the table.
     */
    private void exportCloud() {

        Intent intent;

        try {

            String types[] = {"com.google", "com.google.android.legacyimap", "com.android.email", "com.android.imap"};

            intent = AccountManager.newChooseAccountIntent(null, null, types, true, null, null, null, null);

            mCloudDB.launch(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Asks the system to create a new document, with the suggested name matching the file that
     * onCreate looks for in Downloads. The returned URI is written by the mExportDB callback.
     */
    private void exportDB() {

        Intent intent;

        try {

                intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/x-binary");
                intent.putExtra(Intent.EXTRA_TITLE, "dvbeep.settings");
                intent.putExtra("code", "1");

                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            mExportDB.launch(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private boolean hasPermission(String perm) {
        return(checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
    }


    private void importCloud() {

        Intent intent;

        try {

            String types[] = {"com.google", "com.google.android.legacyimap", "com.android.email", "com.android.imap"};

            intent = AccountManager.newChooseAccountIntent(null, null, types, true, null, null, null, null);

            mImportCloudDB.launch(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Lets the user pick any openable file, which the mImportDB callback then copies over the
     * database.
     */
    private void importDB() {

        Intent intent;

        try {

                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Replaces the ACTION_OPEN_DOCUMENT set above, so the intent actually sent is
                // ACTION_GET_CONTENT with the openable category and any MIME type.
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra("code", "2");

            mImportDB.launch(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Public methods that take a View, the signature Android's XML onClick attribute needs.
     * Buttons 1 to 6 map to file export, file import, cloud export, cloud import, cloud delete and
     * cloud check.
     */
    public void btn1Clicked(View view) {

        exportDB();
    }

    public void btn2Clicked(View view) {

        importDB();
    }

    public void btn3Clicked(View view) {

        exportCloud();
    }

    public void btn4Clicked(View view) {

        importCloud();
    }

    public void btn5Clicked(View view) {

        deleteCloud();
    }


    public void btn6Clicked(View view) {

        checkCloud();
    }


    /**
     * Sends a POST whose body is the given JSON, or none when value is null. The listeners capture
     * op and the url so the response can be handled per operation; url is only logged.
     */
    public void makeRequest(String url, JSONObject value, final int op) {

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("---", response+" - "+url);

                // Op 1 (cloud import): the "data" array replaces the whole local table. A null
                // response is ignored, and the dialog stays open in that case.
                if (op == 1) {

                    if (response != null) {

                        try {
                            JSONArray data = response.getJSONArray("data");

                            SQLiteDatabase db = openOrCreateDatabase("alarms.sqlite3", MODE_PRIVATE, null);

                            // The delete and all inserts share one transaction. If a row lacks
                            // "value" or "id", the JSONException skips setTransactionSuccessful,
                            // so endTransaction rolls back and the old rows survive. The finally
                            // block closes the database on every path.
                            db.beginTransaction();

                            try {

                                db.delete("alarms", null, null);

                                // One ContentValues instance is reused: each put overwrites the
                                // same two keys, so every insert carries only the current row. For
                                // example, [{"id":"3","value":"a"},{"id":"7","value":"b"}] yields
                                // rows (3,"a") and (7,"b").
                                ContentValues cv = new ContentValues();

                                for (int i = 0; i < data.length(); i++) {

                                    JSONObject row = data.getJSONObject(i);
                                    String line = row.getString("value");

                                    String id = row.getString("id");

                                    cv.put("_id", id);
                                    cv.put("line", line);

                                    db.insert("alarms", null, cv);
                                }

                                db.setTransactionSuccessful();

                            } finally {

                                db.endTransaction();

                                db.close();
                            }

                            Toast.makeText(App.This, R.string.import_success, Toast.LENGTH_SHORT).show();

                            pd.dismiss();

                        } catch (JSONException e) {
                            Toast.makeText(App.This, R.string.import_failure, Toast.LENGTH_SHORT).show();
                            pd.dismiss();
                            return;
                        }


                        try {
                            startActivity(new Intent(App.This, Main.class));
                        } catch (Throwable e) {

                        }
                    }
                } else if (op == 4) {
                    // Op 4 dismisses the dialog first, so it closes even if reading "status"
                    // throws.
                    pd.dismiss();

                    try {
                        String status = response.getString("status");

                        Toast toast;

                        // The literal "error" maps to the localized failure text. Any other status
                        // string is shown verbatim for the longer duration.
                        if (status.equals("error"))
                            toast = Toast.makeText(App.This, R.string.import_failure, Toast.LENGTH_SHORT);
                        else
                            toast = Toast.makeText(App.This, status, Toast.LENGTH_LONG);

                        toast.show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
                else
                {
                    // Ops 2 and 3 land here: dismiss, a per-op toast, then Main. Any other op
                    // value gets only the dismiss and the jump to Main.
                    try {

                        pd.dismiss();

                        if (op == 3) {

                            Toast.makeText(App.This, R.string.delete_cloud, Toast.LENGTH_SHORT).show();
                        }

                        if (op == 2) {

                            Toast.makeText(App.This, R.string.export_success, Toast.LENGTH_SHORT).show();
                        }

                        startActivity(new Intent(App.This, Main.class));

                    } catch (Throwable e) {

                    }

                }
            }
        };

        // Every network or HTTP failure shows one generic message and closes the dialog, whatever
        // the op.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(App.This, R.string.network_error, Toast.LENGTH_SHORT).show();
                pd.dismiss();
            }
        };


        // A fresh request queue is built for each call rather than shared.
        RequestQueue queue = Volley.newRequestQueue(this);

        // Request a JSON response from the provided URL.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, value,
                listener, errorListener);

        // Caching is off, so repeating an op always contacts the server instead of replaying an
        // earlier response.
        request.setShouldCache(false);

        // Add the request to the RequestQueue.
        queue.add(request);
    }


    /**
     * Finishing here and starting Main means back always lands on Main, not on whatever screen
     * opened this one.
     */
    @Override
    public void onBackPressed() {

        finish();

        try {
            startActivity(new Intent(App.This, Main.class));
        } catch (Throwable e) {

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before any launcher callback runs, because those callbacks pass App.This as the
        // context for toasts and intents.
        App.This = getApplicationContext();

        // A builder with no detections set produces an empty policy, so installing it replaces any
        // earlier VM policy with one that checks nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Runtime permissions exist only from Android M on; older versions grant them at install
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!canAccessStorage()) {

                Toast toast = Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM,0,0);
                toast.show();
            }

            // Requests both permissions whenever either is missing. A throw from the request shows
            // the same error message, centred instead of at the bottom.
            if (!canAccessStorage() || !canReadStorage()) {

                try {
                    requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
                }
                catch (Throwable e) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }

            }
        }

        // The theme must be applied before setContentView, or the inflated views will not use it.
        App.This = getApplicationContext();
        boolean theme = App.Theme();

        if (theme) setTheme(R.style.ThemeAppDark);
        else setTheme(R.style.ThemeAppLight);

        setContentView(R.layout.activity_export);

        // The dark status-bar colour is applied only with the dark theme and only where
        // setStatusBarColor exists (LOLLIPOP and later).
        if (theme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            this.getWindow().setStatusBarColor(getResources().getColor(R.color.dark_primary_dark));

        }

        mActionBar = getSupportActionBar();
        mActionBar.setTitle("  "+getString(R.string.menu_export));

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.icon);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        Button exportButton = findViewById(R.id.button2);
        exportButton.setEnabled(true);

        // Looks for a file in the public Downloads folder with the same name the export suggests;
        // its path is shown only when the file exists.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/dvbeep.settings");

        TextView result = findViewById(R.id.result);
        TextView result2 = findViewById(R.id.result2);

        if (file.exists()) {

            String bak = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() +"/dvbeep.settings";

            result.setText(bak);

        }

        result2.setText(getString(R.string.cloud_backup_explain));

        Ads.showBanner(App.This, this, null, 0);

        // Opens the privacy policy page in whatever app handles web links.
        TextView step3 = findViewById(R.id.step_3);
        step3.setOnClickListener(item->{
            startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://policy.example/apps/dvbeep_privacy_policy.htm")));

        });

    }


    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    /**
     * A long press on back goes through onBackPressed, so it also finishes this screen and opens
     * Main.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)  {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            onBackPressed();

            return true;
        }

        return super.onKeyLongPress(keyCode,event);
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    // formatting database output
    public void printTableData(String accountName) throws UnsupportedEncodingException {

        // Serializes every row of the alarms table into {"data":[...]}, shows the progress dialog,
        // and posts the result as op 2 for the given account on a worker thread.
        JSONArray jsonArray;

        SQLiteDatabase db = openOrCreateDatabase("alarms.sqlite3", MODE_PRIVATE, null);

        // Try-with-resources closes the cursor even if building the JSON fails.
        try (Cursor cursor = db.rawQuery("SELECT * FROM alarms", null)) {
            jsonArray = new JSONArray();

            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();

                try {
                    // Relies on the column order returned by SELECT *: index 0 is read as the id,
                    // index 1 as the value. A row (5,"abc") becomes {"value":"abc","id":5}, and
                    // the op 1 path reads back the same two keys.
                    obj.put("value", cursor.getString(1));
                    obj.put("id", cursor.getLong(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                jsonArray.put(obj);
            }
        } // auto close cursor

        JSONObject jsonValue = new JSONObject();
        try {
            jsonValue.put("data", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shown on the caller's thread, which is the main thread when this runs from the mCloudDB
        // callback.
        pd = ProgressDialog.show(ExportImportDB.this, getString(R.string.app_name), getString(R.string.please_wait), true, false);

        // Create new thread to get info from server
        new Thread() {
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                    makeRequest("http://backup.example/index.php?op=2&u=" + accountName, jsonValue, 2);
                }
                else {
                    makeRequest("https://backup.example/index.php?op=2&u=" + accountName, jsonValue, 2);
                }
            }
        }.start();
    }




}
