package calbero.beep.pro;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.helper.Ads;
import java.util.Arrays;
import java.util.Objects;

public class Main extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private boolean THEME = false;

    private EditText eName;
    private TextView tStart, tStop, tInterval, tDays, tVolume, tVolumeStart, tVolumeStop, tIgnore;
    private TextView tVibraBefore, tVibraDuration, tVibraNumber, tVibraPause;
    private TextView tMelodyBefore, tMelodyName, tMelodyEvery, tMelodyNumber, tMelodyPause;
    private TextView tVoiceName, tVoiceFormat, tVoiceSays, tVoicePause, tChannel;
    private TextView tAlarmButtons, tAlarmRestart, tAlarmRepeat, tAlarmPause;
    private LinearLayout tStart_l, tStop_l, tInterval_l, tDays_l, tVolume_l, tVolumeStart_l, tVolumeStop_l, tIgnore_l;
    private LinearLayout tVibraBefore_l, tVibraDuration_l, tVibraNumber_l, tVibraPause_l;
    private LinearLayout tMelodyBefore_l, tMelodyName_l, tMelodyEvery_l, tMelodyNumber_l, tMelodyPause_l;
    private LinearLayout tVoiceName_l, tVoiceFormat_l, tVoiceSays_l, tVoicePause_l, tChannel_l;
    private LinearLayout tAlarmButtons_l, tAlarmRestart_l, tAlarmRepeat_l, tAlarmPause_l;

    private int mAccent, mRegular, mCaption, mDivider, mBackground, mColors;

    private Resources mResources;
    private BroadcastReceiver mReceiver;
    private SharedPreferences mShared;
    private SharedPreferences.Editor mEditor;
    private ActionBar mActionBar;
    private AppCompatActivity mActivity;

    /**
     * The field has the same name as its type, so Alarm.name in this class is a field access on
     * this instance.
     */
    private Alarm Alarm;
    private AlertDialog Dialog_2;

    /**
     * Binds the editor rows. Must run after mainCreate has set mCaption and mRegular, because the
     * colours are read once here. Every id looked up must exist in v, or the first setter call
     * throws.
     */
    private void loadTexts(View v) {
        eName = v.findViewById(R.id.item_name);

        eName.setTextColor(mRegular);
        eName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int sta, int co, int af) {
            }

            @Override
            public void onTextChanged(CharSequence s, int sta, int be, int co) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a real difference marks the alarm as changed, so setting the same text
                // again leaves it clean. Alarm and Alarm.name must be non-null before any text
                // change reaches this watcher.
                if (s.toString().compareTo(Alarm.name) != 0) {
                    Alarm.name = s.toString();
                    // The menu is rebuilt only when the alarm first becomes dirty, not on every
                    // keystroke.
                    if (!Alarm.changed) {
                        Alarm.changed = true;
                        invalidateOptionsMenu();
                    }
                }
            }
        });

        tStart = v.findViewById(R.id.text_start);
        tStop = v.findViewById(R.id.text_stop);
        tInterval = v.findViewById(R.id.text_interval);
        tDays = v.findViewById(R.id.text_days);

        tVolume = v.findViewById(R.id.text_volume);
        tVolumeStart = v.findViewById(R.id.text_volume_start);
        tVolumeStop = v.findViewById(R.id.text_volume_stop);
        tIgnore = v.findViewById(R.id.text_ignore);

        tAlarmButtons = v.findViewById(R.id.text_alarm_buttons);
        tAlarmRestart = v.findViewById(R.id.text_alarm_restart);
        tAlarmRepeat = v.findViewById(R.id.text_alarm_repeat);
        tAlarmPause = v.findViewById(R.id.text_alarm_pause);

        tVibraBefore = v.findViewById(R.id.text_vibra_before);
        tVibraDuration = v.findViewById(R.id.text_vibra_duration);
        tVibraNumber = v.findViewById(R.id.text_vibra_number);
        tVibraPause = v.findViewById(R.id.text_vibra_pause);

        tMelodyBefore = v.findViewById(R.id.text_melody_before);
        tMelodyName = v.findViewById(R.id.text_melody_name);
        tMelodyEvery = v.findViewById(R.id.text_melody_every);
        tMelodyNumber = v.findViewById(R.id.text_melody_number);
        tMelodyPause = v.findViewById(R.id.text_melody_pause);

        tVoiceName = v.findViewById(R.id.text_voice_name);
        tVoiceFormat = v.findViewById(R.id.text_voice_format);
        tVoiceSays = v.findViewById(R.id.text_voice_says);
        tVoicePause = v.findViewById(R.id.text_voice_pause);
        tChannel = v.findViewById(R.id.text_channel);

        tStart.setTextColor(mCaption);
        tStop.setTextColor(mCaption);
        tInterval.setTextColor(mCaption);
        tDays.setTextColor(mCaption);

        tAlarmButtons.setTextColor(mCaption);
        tAlarmRestart.setTextColor(mCaption);
        tAlarmRepeat.setTextColor(mCaption);
        tAlarmPause.setTextColor(mCaption);

        tVibraBefore.setTextColor(mCaption);
        tVibraDuration.setTextColor(mCaption);
        tVibraNumber.setTextColor(mCaption);
        tVibraPause.setTextColor(mCaption);

        tMelodyBefore.setTextColor(mCaption);
        tMelodyName.setTextColor(mCaption);
        tMelodyEvery.setTextColor(mCaption);
        tMelodyNumber.setTextColor(mCaption);
        tMelodyPause.setTextColor(mCaption);

        tVoiceName.setTextColor(mCaption);
        tVoiceFormat.setTextColor(mCaption);
        tVoiceSays.setTextColor(mCaption);
        tVoicePause.setTextColor(mCaption);
        tChannel.setTextColor(mCaption);

        tVolume.setTextColor(mCaption);
        tVolumeStart.setTextColor(mCaption);
        tVolumeStop.setTextColor(mCaption);
        tIgnore.setTextColor(mCaption);

        ((TextView) v.findViewById(R.id.text_start_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_stop_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_interval_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_days_c)).setTextColor(mRegular);

        ((TextView) v.findViewById(R.id.text_alarm_buttons_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_alarm_restart_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_alarm_repeat_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_alarm_pause_c)).setTextColor(mRegular);

        ((TextView) v.findViewById(R.id.text_vibra_before_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_vibra_duration_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_vibra_number_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_vibra_pause_c)).setTextColor(mRegular);

        ((TextView) v.findViewById(R.id.text_melody_before_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_melody_name_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_melody_every_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_melody_number_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_melody_pause_c)).setTextColor(mRegular);

        ((TextView) v.findViewById(R.id.text_voice_name_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_voice_format_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_voice_says_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_voice_pause_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_channel_c)).setTextColor(mRegular);

        ((TextView) v.findViewById(R.id.text_volume_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_volume_start_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_volume_stop_c)).setTextColor(mRegular);
        ((TextView) v.findViewById(R.id.text_ignore_c)).setTextColor(mRegular);

        tStart_l = v.findViewById(R.id.text_start_l);
        tStop_l = v.findViewById(R.id.text_stop_l);
        tInterval_l = v.findViewById(R.id.text_interval_l);
        tDays_l = v.findViewById(R.id.text_days_l);

        tAlarmButtons_l = v.findViewById(R.id.text_alarm_buttons_l);
        tAlarmRestart_l = v.findViewById(R.id.text_alarm_restart_l);
        tAlarmRepeat_l = v.findViewById(R.id.text_alarm_repeat_l);
        tAlarmPause_l = v.findViewById(R.id.text_alarm_pause_l);

        tVibraBefore_l = v.findViewById(R.id.text_vibra_before_l);
        tVibraDuration_l = v.findViewById(R.id.text_vibra_duration_l);
        tVibraNumber_l = v.findViewById(R.id.text_vibra_number_l);
        tVibraPause_l = v.findViewById(R.id.text_vibra_pause_l);

        tMelodyBefore_l = v.findViewById(R.id.text_melody_before_l);
        tMelodyName_l = v.findViewById(R.id.text_melody_name_l);
        tMelodyEvery_l = v.findViewById(R.id.text_melody_every_l);
        tMelodyNumber_l = v.findViewById(R.id.text_melody_number_l);
        tMelodyPause_l = v.findViewById(R.id.text_melody_pause_l);

        tVoiceName_l = v.findViewById(R.id.text_voice_name_l);
        tVoiceFormat_l = v.findViewById(R.id.text_voice_format_l);
        tVoiceSays_l = v.findViewById(R.id.text_voice_says_l);
        tVoicePause_l = v.findViewById(R.id.text_voice_pause_l);
        tChannel_l = v.findViewById(R.id.text_channel_l);

        tVolume_l = v.findViewById(R.id.text_volume_l);
        tVolumeStart_l = v.findViewById(R.id.text_volume_start_l);
        tVolumeStop_l = v.findViewById(R.id.text_volume_stop_l);
        tIgnore_l = v.findViewById(R.id.text_ignore_l);

        // This activity handles clicks for every row container.
        tStart_l.setOnClickListener(this);
        tStop_l.setOnClickListener(this);
        tInterval_l.setOnClickListener(this);
        tDays_l.setOnClickListener(this);

        tAlarmButtons_l.setOnClickListener(this);
        tAlarmRestart_l.setOnClickListener(this);
        tAlarmRepeat_l.setOnClickListener(this);
        tAlarmPause_l.setOnClickListener(this);

        tVibraBefore_l.setOnClickListener(this);
        tVibraDuration_l.setOnClickListener(this);
        tVibraNumber_l.setOnClickListener(this);
        tVibraPause_l.setOnClickListener(this);

        tMelodyBefore_l.setOnClickListener(this);
        tMelodyName_l.setOnClickListener(this);
        tMelodyEvery_l.setOnClickListener(this);
        tMelodyNumber_l.setOnClickListener(this);
        tMelodyPause_l.setOnClickListener(this);

        tVoiceName_l.setOnClickListener(this);
        tVoiceFormat_l.setOnClickListener(this);
        tVoiceSays_l.setOnClickListener(this);
        tVoicePause_l.setOnClickListener(this);
        tChannel_l.setOnClickListener(this);

        tVolume_l.setOnClickListener(this);
        tVolumeStart_l.setOnClickListener(this);
        tVolumeStop_l.setOnClickListener(this);
        tIgnore_l.setOnClickListener(this);
    }

    /**
     * Order matters: the first handler that returns true consumes the back press and the later one
     * is not asked. Returns false when neither handled it.
     */
    private boolean mainBack() {

        if (contextFinish()) {
            return true;
        }

        if (editorFinish()) {
            return true;
        }

        return false;
    }

    private void mainCreate() {
        // Assigned first because later steps in this method read App.This.
        App.This = getApplicationContext();

        THEME = App.Theme();
        // The theme must be set before setContentView, or the inflated views keep the default
        // theme.
        setTheme(THEME ? R.style.ThemeAppDark : R.style.ThemeAppLight);
        setContentView(R.layout.activity_main);
        View shadow = findViewById(R.id.main_shadow);
        // The shadow view appears only in the light theme. The action bar elevation is zeroed
        // below, so this view is the only shadow.
        shadow.setVisibility(THEME ? View.GONE : View.VISIBLE);

        // setStatusBarColor exists from API 21. Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS the
        // colour is not drawn.
        if (THEME && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_primary_dark));
        }
        mShared = PreferenceManager.getDefaultSharedPreferences(App.This);
        mEditor = mShared.edit();
        mActivity = this;
        mResources = getResources();
        mRegular = mResources.getColor(THEME ? R.color.dark_text_regular : R.color.light_text_regular);
        mCaption = mResources.getColor(THEME ? R.color.dark_text_caption : R.color.light_text_caption);
        // The accent uses the light palette in both themes.
        mAccent = mResources.getColor(R.color.light_primary);
        mDivider = mResources.getColor(THEME ? R.color.dark_list_divider : R.color.light_list_divider);
        mBackground = mResources.getColor(THEME ? R.color.dark_background : R.color.light_background);
        mColors = mResources.getColor(THEME ? R.color.dark_list_color : R.color.light_list_color);

        mActionBar = getSupportActionBar();
        mActionBar.setElevation(0);

        Ads.showBanner(App.This, this, null, 0);

        sendFirst();

        // When loadRate returns true, loadNews is skipped for this creation.
        if (!loadRate()) loadNews();

        loadItem();
        loadList();
        // ShortcutManager exists from API 25.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            // Built but never published
            new ShortcutInfo.Builder(this, "shortcut_buy")
                    .setShortLabel(getString(R.string.menu_ads))
                    .setLongLabel(getString(R.string.app_name_buy))
                    .setIcon(Icon.createWithResource(this, R.drawable.icon))
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("")))
                    .build();
            ShortcutInfo shortcutRate = new ShortcutInfo.Builder(this, "shortcut_buy")
                    .setShortLabel(getString(R.string.menu_rate))
                    .setIcon(Icon.createWithResource(this, R.drawable.star))
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("")))
                    .build();
            ShortcutInfo shortcutHelp = new ShortcutInfo.Builder(this, "shortcut_help")
                    .setShortLabel(getString(R.string.menu_help))
                    .setIcon(Icon.createWithResource(this, R.drawable.help))
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-help.example/android/334296")))
                    .build();
            // The explicit intent opens the Tell activity of this app.
            ShortcutInfo shortcutTell = new ShortcutInfo.Builder(this, "shortcut_tell")
                    .setShortLabel(getString(R.string.app_tellme))
                    .setIcon(Icon.createWithResource(this, R.drawable.icon))
                    .setIntents(new Intent[]{new Intent(Intent.ACTION_MAIN, Uri.EMPTY, this, Tell.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)})
                    .build();

            // setDynamicShortcuts replaces the whole dynamic set. When TellCheck is false, a Tell
            // shortcut published earlier is removed.
            if (App.TellCheck()) {
                // Publishing runs on a new thread, so it stays off the main thread.
                new Thread(() -> shortcutManager.setDynamicShortcuts(Arrays.asList(shortcutRate, shortcutHelp, shortcutTell))).start();
            } else
                new Thread(() -> shortcutManager.setDynamicShortcuts(Arrays.asList(shortcutRate, shortcutHelp))).start();
        }

        // Battery optimization exemption can be queried from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            final PowerManager powerManager = (PowerManager) Objects.requireNonNull(getSystemService(POWER_SERVICE));
            boolean hasIgnoredBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            // The snackbar is always built but shown only when the app is not exempt from battery
            // optimization.
            final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), App.This.getString(R.string.menu_doze) + "! ", Snackbar.LENGTH_INDEFINITE);
            // Styling failures are swallowed here. show() is outside this block, so the warning
            // still appears, just unstyled.
            try {
                View sbView = snackbar.getView();
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(App.This, R.color.light_primary));
                // These full-width RelativeLayout params with zero margins replace the snackbar's
                // own layout params.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                sbView.setLayoutParams(params);

                snackbar.setAction(getString(R.string.butt_check), v -> {
                    // A failure to open the settings screen is swallowed, so the tap does nothing
                    // instead of crashing.
                    try {
                        startActivity(new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    } catch (Throwable ignored) {
                    }
                });
                // This overrides LENGTH_INDEFINITE with 8000 ms. It applies only if every earlier
                // step in the block succeeded; otherwise the snackbar stays until dismissed.
                snackbar.setDuration(8000);
            } catch (Throwable ignored) {
                //do nothing
            }
            if (!hasIgnoredBatteryOptimizations) {
                snackbar.show();
            }
        }
    }

    /**
     * Rating state is saved only when the activity is destroyed.
     */
    private void mainDestroy() {
        saveRate();
    }

    private void mainPause() {
        // unregisterReceiver throws if mReceiver is not registered, so every pause must follow a
        // registration of it.
        unregisterReceiver(mReceiver);
        // The dialog is dismissed so its window does not outlive the paused activity. It is
        // cleared so a later pause does not dismiss it again.
        if (Dialog_2 != null) {
            Dialog_2.dismiss();
            Dialog_2 = null;
        }
    }

}
