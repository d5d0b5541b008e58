/*
 * Shows the help screen: HTML help text with tappable links, a privacy-policy link, and a license
 * button that appears only when the device language is "ru" and App.ProCheck() returns false. The
 * theme picked from App.Theme() is applied before the layout is inflated. A long press on back
 * behaves like a normal back press.
 */
package calbero.beep.pro;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import calbero.beep.pro.helper.Ads;

import java.util.Locale;

/**
 * Shows help/information about app etc.
 */

public class Help extends AppCompatActivity {

    private ActionBar mActionBar;


    public void btn1Clicked(View view) {

        try {
            // Any failure to open the license screen is silently ignored.
            startActivity(new Intent(App.This, License.class));
        } catch (Throwable e) {

        }
    }


    /**
     * From Android N the first entry of the user's locale list is used, otherwise the default
     * locale. Either way the result is a bare language code such as "ru".
     */
    private String getCurrentLanguage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return String.valueOf(LocaleList.getDefault().get(0).getLanguage());
        }

        return String.valueOf(Locale.getDefault().getLanguage());
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        App.This = getApplicationContext();

        boolean theme = App.Theme();

        if (theme) setTheme(R.style.ThemeAppDark);
        else setTheme(R.style.ThemeAppLight);

        setContentView(R.layout.activity_help);

        if (theme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            this.getWindow().setStatusBarColor(getResources().getColor(R.color.dark_primary_dark));

        }

        mActionBar = getSupportActionBar();
        mActionBar.setTitle(R.string.menu_help);

        TextView result = findViewById(R.id.result);
        // The movement method makes links inside the HTML text respond to taps.
        result.setMovementMethod(LinkMovementMethod.getInstance());

        result.setText(Html.fromHtml(getString(R.string.info_help_more)));

        Ads.showBanner(App.This, this, null, 0);

        Button btn1 = findViewById(R.id.button1);

        // The button is shown only when both conditions hold; otherwise it keeps the visibility
        // set in the layout.
        if (getCurrentLanguage().equals("ru") && !App.ProCheck()) {

            btn1.setVisibility(View.VISIBLE);
        }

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
     * A long press on back is routed to onBackPressed and reported as handled.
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

}
