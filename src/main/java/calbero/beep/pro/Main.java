/*
 * Runs the main screen: a list of stored alarms and, in its place, an editor for one alarm whose
 * values are changed through pop-up dialogs. Tapping a row copies that alarm into the Alarm field,
 * and showItem builds the editor. Each editor row opens a Dialog whose OK writes into Alarm, then
 * refreshes the editor through saveChecks and saveTexts. Add and Save push Alarm into Alarms and
 * Alarmd and reschedule it with Loop.Repeat. showList clears Alarm, and the menu tests that field
 * to choose its items. Programmatic refreshes run inside Visibility's 300 ms pause, so they skip
 * fades and do not mark the alarm changed.
 */
package calbero.beep.pro;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Alarmd;
import calbero.beep.pro.data.Alarms;
import calbero.beep.pro.data.Loop;
import calbero.beep.pro.data.Play;
import calbero.beep.pro.helper.Ads;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

/**
 * Acts as the click and check listener for every editor row that loadChecks and loadTexts wire up,
 * so onClick and onCheckedChanged dispatch on view ids. The field named Alarm shares its name with
 * the Alarm type. In expressions such as Alarm.name, Java resolves the name to the field, while
 * new Alarm() still names the type. The field is null while the list is shown and holds the edited
 * copy while the editor is open.
 */
public class Main extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Serves two roles. As a data row in a dialog list it uses name, data, checked, enabled and
     * stat. As a view holder, newView fills its widget fields and the holder is stored in the
     * row's tag. Only the fields of the matching role are set, so a data row's widget fields stay
     * null.
     */
    private class DialogListItem {
        /**
         * Selects which action buttons bindView shows for the row. The value 0 (Dialog.NONE) shows
         * none; other values are the Dialog constants LOAD, NEXT, MELODY, VOICE and ANDROID.
         */
        public int stat = 0;
        /**
         * When false, the row's radio button is disabled so it cannot be chosen. The voice list
         * clears this for entries whose package check fails.
         */
        public boolean enabled = true;
        public String name;
        /**
         * Value written into the alarm when the row is chosen: a melody key, a media path, a voice
         * key or an hour slot's melody.
         */
        public String data;
        /**
         * Selection state of a data row, read by the dialog's OK handler and kept in step by the
         * adapter's onCheckedChanged.
         */
        public boolean checked;
        public TextView text;
        public CheckBox check;
        public RadioButton radio;
        public ImageView draw;
        public RelativeLayout butt;
        public ImageView draw2;
        public RelativeLayout butt2;
        public ImageView draw3;
        public RelativeLayout butt3;

        /**
         * Row for lists whose choice carries a value, such as voices, melodies and hours.
         */
        public DialogListItem(String name, String data) {
            this.name = name;
            this.data = data;
        }

        /**
         * Row for plain choice lists, where only the checked state matters to OK.
         */
        public DialogListItem(String name, boolean checked) {
            this.name = name;
            this.checked = checked;
        }

        /**
         * Empty row used as a view holder by the dialog adapter's newView.
         */
        public DialogListItem() {
        }
    }

    /**
     * Intent action sent to the Back service by the second notification toggle when that setting
     * and App.State() are both off.
     */
    public static final String STOP_FOREGROUND_ACTION = "dv.beep.STOP_FOREGROUND_ACTION";

    /**
     * Request code shared by the notification and storage permission requests.
     * onRequestPermissionsResult restarts the foreground service only for this code.
     */
    private static final int INITIAL_REQUEST = 1337;
    /**
     * Preference key for the float rating picked in the rate dialog. appLoad treats any stored
     * value above 3 as already rated.
     */
    private static final String S_MAIN_APP = "MAIN_APP2";
    /**
     * Preference key for the int counter that saveRate advances on each destroy and that the rate
     * dialog sets to 9.
     */
    private static final String S_RATE_APP = "RATE_APP2";
    /**
     * Storage permissions requested before API 33 when the melody dialog's external-files box is
     * switched.
     */
    private static final String[] INITIAL_PERMS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };
    /**
     * Replacement permission list for API 33 and later, where media audio has its own permission.
     */
    public static String[] INITIAL_PERMS_33 = {
            "android.permission.READ_MEDIA_AUDIO"
    };

    /**
     * True for the dark theme, read once in mainCreate. Switching theme restarts the activity
     * instead of changing this field in place.
     */
    private boolean THEME = false;
    /**
     * True when the default SimpleDateFormat pattern contains "H". The volume-range time pickers
     * pass its inverse to setIs24HourView.
     */
    private boolean mAmPm;
    /**
     * Colors resolved once in mainCreate from the light or dark color resources, then applied by
     * hand to list rows, editor captions and dialogs.
     */
    private int mBackground;
    private int mAccent;
    private int mColors;
    /**
     * First visible list position, saved before a list dialog hands over to a sub-dialog, so the
     * reopened list scrolls back to it.
     */
    private int mFirst;
    private int mRegular;
    private int mDivider;
    private int mCaption;
    /**
     * Hour row (0 to 23) whose melody is being picked from the every-hour dialog. It is -1 when
     * the melody dialog edits the alarm's own melody.
     */
    private int mHour = -1;
    /**
     * Scratch string reused by saveTexts and the alarm list binding. Its value is only meaningful
     * right after it is set.
     */
    private String mString;
    /**
     * Short weekday names indexed by Calendar day constants: 1 is Sunday, 2 is Monday, up to 7 for
     * Saturday. Index 0 is unused.
     */
    private String[] mDays;
    /**
     * Locales the system TTS engine reports with country support. The voice dialog's TTS callback
     * fills it, and Dialog(4) reads it.
     */
    private ArrayList<Locale> mLocales;
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mShared;
    private Resources mResources;
    private ActionBar mActionBar;
    private AlertDialog mDialog;
    private ActionMode mActionMode;
    private AppCompatActivity mActivity;
    private TextToSpeech mSpeech;
    private BroadcastReceiver mReceiver;
    /**
     * Time pattern shared by the editor captions, the hour dialog and the alarm list rows.
     * saveTexts replaces it with the edited alarm's 12- or 24-hour pattern.
     */
    private SimpleDateFormat mFormat;
    private StringBuilder mBuilder;
    /**
     * Dialog rows parked while a sub-dialog is open: the voice list while a TTS locale is picked,
     * and the hour list while an hour's melody is picked. The parent dialog reuses the rows when
     * it reopens and then clears this field.
     */
    private ArrayList<DialogListItem> mCache;
    /**
     * Alarms selected in the contextual action mode. While it is non-empty, taps toggle selection
     * instead of opening the editor.
     */
    private ArrayList<Alarm> mSelect = new ArrayList<>();
    private Calendar mCalendar;
    private ListView mList;
    private ScrollView mScroll;
    private ListAdapter mAdapter;
    /**
     * Alarm being edited, or null while the list is shown. onCreateOptionsMenu and editorFinish
     * test it to decide between list and editor behaviour.
     */
    private Alarm Alarm;
    private final String DIV = ", ";

    /**
     * Drives the action bar shown while rows are selected. Its items move or delete every alarm in
     * mSelect.
     */
    private ActionMode.Callback mContextCallback = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Item ids are the drawable ids assigned in onCreateActionMode, so the branch is
            // chosen by comparing against those ids.
            int id = item.getItemId();
            if (id == R.drawable.ic_down) {
                // Moves the selected alarms within the store, then redraws, since the adapter
                // reads positions straight from Alarms.
                Alarms.MoveDown(mSelect);
                mAdapter.notifyDataSetChanged();
            } else if (id == R.drawable.ic_remove) {
                // Deletion goes through a confirmation dialog. Its OK removes the selection and
                // ends the mode.
                new Dialog(R.drawable.ic_remove).load().show();
            } else if (id == R.drawable.ic_up) {
                Alarms.MoveUp(mSelect);
                mAdapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Item ids reuse the drawable ids of their icons
            menu.add(0, R.drawable.ic_remove, 0, null).setIcon(R.drawable.ic_remove).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.ic_down, 0, null).setIcon(R.drawable.ic_down).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.drawable.ic_up, 0, null).setIcon(R.drawable.ic_up).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode by any route clears the selection and redraws rows, so their
            // activated state goes away. mActionMode is nulled so contextCreate can start a new
            // mode.
            mSelect.clear();
            mAdapter.notifyDataSetChanged();
            mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change.
            return false;
        }
    };

    /**
     * Row layouts around the five main switches. Tapping one toggles its checkbox through onClick.
     */
    private LinearLayout cAlarm_l;
    private LinearLayout cVibra_l;
    private LinearLayout cMelody_l;
    private LinearLayout cVoice_l;
    private LinearLayout cRange_l;

    private EditText eName;

    private CheckBox cAlarm;
    private CheckBox cVibra;
    private CheckBox cMelody;
    private CheckBox cVoice;
    private CheckBox cRange;

    /**
     * Sections of the editor shown or hidden as switches change. Each wrapper fades its layout, or
     * snaps it while Visibility's pause is on.
     */
    private Visibility oAlarm;
    private Visibility oAlarmPause;
    private Visibility oAlarmRestart;
    private Visibility oMelody;
    private Visibility oMelodyBefore;
    private Visibility oMelodyPause;
    private Visibility oRange;
    private Visibility oRangeCheck;
    private Visibility oStop;
    private Visibility oVibra;
    private Visibility oVibraBefore;
    private Visibility oVibraPause;
    private Visibility oVoice;
    private Visibility oVolume;

    /**
     * Clickable editor rows. onClick opens a Dialog whose id is the tapped row's id.
     */
    private LinearLayout tDays_l;
    private LinearLayout tAlarmButtons_l;
    private LinearLayout tAlarmPause_l;
    private LinearLayout tAlarmRepeat_l;
    private LinearLayout tAlarmRestart_l;
    private LinearLayout tChannel_l;
    private LinearLayout tIgnore_l;
    private LinearLayout tInterval_l;
    private LinearLayout tStart_l;
    private LinearLayout tStop_l;
    private LinearLayout tMelodyBefore_l;
    private LinearLayout tMelodyEvery_l;
    private LinearLayout tMelodyName_l;
    private LinearLayout tMelodyNumber_l;
    private LinearLayout tMelodyPause_l;
    private LinearLayout tVibraBefore_l;
    private LinearLayout tVibraDuration_l;
    private LinearLayout tVibraNumber_l;
    private LinearLayout tVibraPause_l;
    private LinearLayout tVoiceFormat_l;
    private LinearLayout tVoiceName_l;
    private LinearLayout tVoicePause_l;
    private LinearLayout tVoiceSays_l;
    private LinearLayout tVolume_l;
    private LinearLayout tVolumeStart_l;
    private LinearLayout tVolumeStop_l;

    /**
     * Value captions of those rows, filled by saveTexts from the edited alarm.
     */
    private TextView tDays;
    private TextView tAlarmButtons;
    private TextView tAlarmPause;
    private TextView tAlarmRepeat;
    private TextView tAlarmRestart;
    private TextView tChannel;
    private TextView tIgnore;
    private TextView tInterval;
    private TextView tStart;
    private TextView tStop;
    private TextView tMelodyBefore;
    private TextView tMelodyEvery;
    private TextView tMelodyName;
    private TextView tMelodyNumber;
    private TextView tMelodyPause;
    private TextView tVibraBefore;
    private TextView tVibraDuration;
    private TextView tVibraNumber;
    private TextView tVibraPause;
    private TextView tVoiceFormat;
    private TextView tVoiceName;
    private TextView tVoicePause;
    private TextView tVoiceSays;
    private TextView tVolume;
    private TextView tVolumeStart;
    private TextView tVolumeStop;

    /**
     * Returns the rating-prompt state: 9 once the stored rating is above 3, otherwise the launch
     * counter. For example, a rating of 4.0 gives 9 whatever the counter; a rating of 0 with
     * counter 5 gives 5. loadRate opens the prompt only at 8.
     */
    private int appLoad() {
        return mShared.getFloat(S_MAIN_APP, 0.0f) > 3.0f ? 9 : mShared.getInt(S_RATE_APP, 0);
    }

    /**
     * Stores the rating picked in the rate dialog. commit() writes it before returning.
     */
    private void appMain(float number) {
        mEditor.putFloat(S_MAIN_APP, number).commit();
    }

    /**
     * Stores the counter; saveRate and the rate dialog are the only writers.
     */
    private void appSave(int number) {
        mEditor.putInt(S_RATE_APP, number).commit();
    }

    /**
     * Before API 33 this tests write access to external storage. From API 33 both storage checks
     * test READ_MEDIA_AUDIO, so this method and canReadStorage agree there.
     */
    private boolean canAccessStorage() {
        return hasPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "android.permission.READ_MEDIA_AUDIO"
                : "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private boolean canReadStorage() {
        return hasPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "android.permission.READ_MEDIA_AUDIO"
                : "android.permission.READ_EXTERNAL_STORAGE");
    }

    /**
     * Toggles the alarm at index in the selection and redraws the list. It starts the action mode
     * on the first selection and ends it when the last one is removed. Selection is held by Alarm
     * object, so it follows an alarm that is moved up or down.
     */
    private void contextCheck(int index) {
        Alarm alarm = Alarms.Get(index);
        if (!mSelect.isEmpty() && mSelect.contains(alarm)) {
            mSelect.remove(alarm);
        } else {
            mSelect.add(alarm);
        }
        mAdapter.notifyDataSetChanged();
        if (mSelect.isEmpty()) {
            contextFinish();
        } else {
            contextCreate();
        }
    }

    /**
     * Starts the mode only once; later selections reuse it.
     */
    private void contextCreate() {
        if (mActionMode == null) {
            mActionMode = startSupportActionMode(mContextCallback);
        }
    }

    /**
     * Returns whether a mode was open, so a back press that only closes the selection mode is
     * consumed.
     */
    private boolean contextFinish() {
        if (mActionMode != null) {
            mActionMode.finish();
            return true;
        }
        return false;
    }

    /**
     * Inflates a fresh editor view and binds its widgets. The widget fields always point at the
     * latest inflation, which showList later removes.
     */
    private View createItem() {
        View view = getLayoutInflater().inflate(R.layout.settings, null);
        loadOptions(view);
        loadChecks(view);
        loadTexts(view);
        return view;
    }

    /**
     * Closes the editor. With unsaved changes a confirmation dialog decides; otherwise the list
     * returns at once. Returns false when no alarm is open, so back falls through to the next
     * handler.
     */
    private boolean editorFinish() {
        if (Alarm != null) {
            if (Alarm.changed) {
                new Dialog(R.string.dialog_cancel).load().show();
            } else {
                showList();
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the language of the first entry in the default LocaleList from API 24, otherwise
     * Locale.getDefault(). The menu compares the result with "ru".
     */
    private String getCurrentLanguage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0).getLanguage();
        }
        return Locale.getDefault().getLanguage();
    }

    private boolean hasPermission(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Binds the five switches and sets each to the inverse of the alarm's value before attaching
     * the listener. saveChecks later sets the real value, which is then a change and fires
     * onCheckedChanged. That way the section visibilities are applied by the same code that
     * handles user taps.
     */
    private void loadChecks(View root) {
        cAlarm = root.findViewById(R.id.check_alarm);
        cVibra = root.findViewById(R.id.check_vibra);
        cMelody = root.findViewById(R.id.check_melody);
        cVoice = root.findViewById(R.id.check_voice);
        cRange = root.findViewById(R.id.check_range);
        cAlarm.setChecked(!Alarm.alarm);
        cVibra.setChecked(!Alarm.vibra);
        cMelody.setChecked(!Alarm.melody);
        cVoice.setChecked(!Alarm.voice);
        cRange.setChecked(!Alarm.volumeRange);
        // Listeners are attached only after the inverse values, so those first setChecked calls do
        // not reach onCheckedChanged.
        cAlarm.setOnCheckedChangeListener(this);
        cVibra.setOnCheckedChangeListener(this);
        cMelody.setOnCheckedChangeListener(this);
        cVoice.setOnCheckedChangeListener(this);
        cRange.setOnCheckedChangeListener(this);
        ((TextView) root.findViewById(R.id.check_alarm_c)).setTextColor(mRegular);
        ((TextView) root.findViewById(R.id.check_vibra_c)).setTextColor(mRegular);
        ((TextView) root.findViewById(R.id.check_melody_c)).setTextColor(mRegular);
        ((TextView) root.findViewById(R.id.check_voice_c)).setTextColor(mRegular);
        ((TextView) root.findViewById(R.id.check_range_c)).setTextColor(mRegular);
        // The row layouts give a larger tap target. onClick flips the matching checkbox.
        cAlarm_l = root.findViewById(R.id.check_alarm_l);
        cVibra_l = root.findViewById(R.id.check_vibra_l);
        cMelody_l = root.findViewById(R.id.check_melody_l);
        cVoice_l = root.findViewById(R.id.check_voice_l);
        cRange_l = root.findViewById(R.id.check_range_l);
        cAlarm_l.setOnClickListener(this);
        cVibra_l.setOnClickListener(this);
        cMelody_l.setOnClickListener(this);
        cVoice_l.setOnClickListener(this);
        cRange_l.setOnClickListener(this);
    }

    /**
     * Prepares editor helpers: the scroll container, weekday names, a default 24-hour pattern, and
     * the scratch calendar and builder used by saveTexts and list binding.
     */
    private void loadItem() {
        mScroll = findViewById(R.id.main_options);
        mScroll.setBackgroundColor(mBackground);
        // Short names are indexed by Calendar constants, which is why saveTexts and bindView read
        // index 2 for Monday and 1 for Sunday.
        mDays = DateFormatSymbols.getInstance().getShortWeekdays();
        mAmPm = new SimpleDateFormat().toLocalizedPattern().contains("H");
        mFormat = new SimpleDateFormat("HH:mm");
        mCalendar = Calendar.getInstance();
        mBuilder = new StringBuilder(0);
        // An empty scratch string before first use; saveTexts and bindView overwrite it each time.
        mString = "";
    }

    /**
     * Builds the alarm list and its refresh receiver, wires taps, and shows the list. It then
     * refreshes the services and reloads alarms after a short delay.
     */
    private void loadList() {
        mList = findViewById(R.id.main_items);
        mAdapter = new ListAdapter();
        // Refreshes rows whenever the App.DIMON broadcast arrives. Registration happens in
        // mainResume and removal in mainPause.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context con, Intent it) {
                mAdapter.notifyDataSetChanged();
            }
        };
        mList.setAdapter(mAdapter);
        mList.setBackgroundColor(mBackground);
        mList.setDivider(new ColorDrawable(mDivider));
        mList.setDividerHeight(2);
        // A tap opens the editor unless a selection exists, in which case it toggles that row's
        // selection.
        mList.setOnItemClickListener((parent, v, index, id) -> {
            if (mSelect.isEmpty()) {
                openAlarm(index);
            } else {
                contextCheck(index);
            }
        });
        // A long press always toggles selection, and returning true stops a click from following
        // it.
        mList.setOnItemLongClickListener((parent, v, index, id) -> {
            contextCheck(index);
            return true;
        });
        showList();
        // Runs 100 ms after setup. It refreshes Deep and Back, reloads Alarmd and runs
        // Alarms.Repeat. A failure in Repeat is swallowed so the list still redraws.
        new Handler().postDelayed(() -> {
            Deep.Update();
            Back.Update();
            Alarmd.Load();
            try {
                Alarms.Repeat();
            } catch (Throwable th) {
            }
            mAdapter.notifyDataSetChanged();
        }, 100);
    }

    /**
     * Shows the news dialog only when the stored version code differs from the current build, then
     * records the current one, so news appears once per update. A first install also counts, since
     * the default 0 differs.
     */
    private void loadNews() {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(App.This);
        boolean update = sPrefs.getInt("VERSION_CODE", 0) != BuildConfig.VERSION_CODE;
        sPrefs.edit().putInt("VERSION_CODE", BuildConfig.VERSION_CODE).apply();
        loadShow(update, R.string.menu_news);
    }

    /**
     * Wraps each toggled section in a Visibility, so saveChecks and onCheckedChanged can show or
     * hide it with or without a fade.
     */
    private void loadOptions(View root) {
        oStop = new Visibility(root.findViewById(R.id.option_stop));
        oAlarm = new Visibility(root.findViewById(R.id.option_alarm));
        oAlarmRestart = new Visibility(root.findViewById(R.id.option_alarm_restart));
        oAlarmPause = new Visibility(root.findViewById(R.id.option_alarm_pause));
        oVibra = new Visibility(root.findViewById(R.id.option_vibra));
        oVibraBefore = new Visibility(root.findViewById(R.id.option_vibra_before));
        oVibraPause = new Visibility(root.findViewById(R.id.option_vibra_pause));
        oMelody = new Visibility(root.findViewById(R.id.option_melody));
        oMelodyBefore = new Visibility(root.findViewById(R.id.option_melody_before));
        oMelodyPause = new Visibility(root.findViewById(R.id.option_melody_pause));
        oVoice = new Visibility(root.findViewById(R.id.option_voice));
        oRangeCheck = new Visibility(root.findViewById(R.id.option_volume_check));
        oRange = new Visibility(root.findViewById(R.id.option_volume_range));
        oVolume = new Visibility(root.findViewById(R.id.setting_volume));
    }

    /**
     * Schedules the rating dialog when appLoad() is exactly 8 and reports whether it did, so
     * mainCreate skips the news dialog on that launch.
     */
    private boolean loadRate() {
        return loadShow(appLoad() == 8, R.string.menu_rate);
    }

    /**
     * Opens the dialog for id 200 ms later when need is true, and returns need unchanged so
     * callers can chain decisions on it.
     */
    private boolean loadShow(boolean need, int id) {
        if (need) {
            new Handler().postDelayed(() -> new Dialog(id).load().show(), 200);
        }
        return need;
    }

    /**
     * Binds the name field and every value row of the editor. It colors them, and routes row taps
     * to onClick.
     */
    private void loadTexts(View v) {
        eName = v.findViewById(R.id.item_name);

        eName.setTextColor(mRegular);
        // An edit that differs from the stored name updates the alarm. On the first change it also
        // rebuilds the menu, so Remove turns into Save. The compare also absorbs saveTexts'
        // setText call, which writes the same name back.
        eName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int sta, int co, int af) {
            }

            @Override
            public void onTextChanged(CharSequence s, int sta, int be, int co) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().compareTo(Alarm.name) != 0) {
                    Alarm.name = s.toString();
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

        // Values use the caption color; the labels ending in _c use the regular color.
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

        // Each clickable row routes to onClick, which opens the dialog keyed by that row's id.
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
     * Back first closes the selection mode, then the editor. Only when neither is open does the
     * activity's default back run.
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

    /**
     * Order matters. App.This and the theme are set before setContentView, so the inflated views
     * pick up the theme. Colors are resolved before any view or dialog uses them. Defaults are
     * seeded before the list is built, and the list is built last.
     */
    private void mainCreate() {
        App.This = getApplicationContext();

        THEME = App.Theme();
        setTheme(THEME ? R.style.ThemeAppDark : R.style.ThemeAppLight);
        setContentView(R.layout.activity_main);
        View shadow = findViewById(R.id.main_shadow);
        // The shadow view is shown only in the light theme.
        shadow.setVisibility(THEME ? View.GONE : View.VISIBLE);

        // In the dark theme the status bar is colored explicitly, which requires the system-bar
        // background flag from API 21.
        if (THEME && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_primary_dark));
        }
        // The default preferences hold the rating counter, the rating value and the first-launch
        // timestamp read by sendFirst.
        mShared = PreferenceManager.getDefaultSharedPreferences(App.This);
        mEditor = mShared.edit();
        mActivity = this;
        mResources = getResources();
        mRegular = mResources.getColor(THEME ? R.color.dark_text_regular : R.color.light_text_regular);
        mCaption = mResources.getColor(THEME ? R.color.dark_text_caption : R.color.light_text_caption);
        mAccent = mResources.getColor(R.color.light_primary);
        mDivider = mResources.getColor(THEME ? R.color.dark_list_divider : R.color.light_list_divider);
        mBackground = mResources.getColor(THEME ? R.color.dark_background : R.color.light_background);
        mColors = mResources.getColor(THEME ? R.color.dark_list_color : R.color.light_list_color);

        mActionBar = getSupportActionBar();
        // Removes the action bar elevation.
        mActionBar.setElevation(0);

        Ads.showBanner(App.This, this, null, 0);

        // Runs before loadList, so any default alarms exist when the list is first drawn.
        sendFirst();

        // The news check runs only when the rating dialog was not scheduled, so the two never open
        // on the same launch. A skipped news check also leaves the stored version unchanged, so
        // the news shows on the next launch.
        if (!loadRate()) loadNews();

        loadItem();
        loadList();
        // Publishes dynamic launcher shortcuts on API 25 and later from a background thread. The
        // entry that opens Tell is included only while App.TellCheck() is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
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
            // Launches Tell directly, with FLAG_ACTIVITY_CLEAR_TASK set on the intent.
            ShortcutInfo shortcutTell = new ShortcutInfo.Builder(this, "shortcut_tell")
                    .setShortLabel(getString(R.string.app_tellme))
                    .setIcon(Icon.createWithResource(this, R.drawable.icon))
                    .setIntents(new Intent[]{new Intent(Intent.ACTION_MAIN, Uri.EMPTY, this, Tell.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)})
                    .build();

            if (App.TellCheck()) {
                new Thread(() -> shortcutManager.setDynamicShortcuts(Arrays.asList(shortcutRate, shortcutHelp, shortcutTell))).start();
            } else
                new Thread(() -> shortcutManager.setDynamicShortcuts(Arrays.asList(shortcutRate, shortcutHelp))).start();
        }

        // On API 23 and later, an indefinite snackbar offers the battery-optimization settings
        // when the app is not exempt. Styling runs in a try block; if it throws, the action and
        // the 8-second duration may not be set and the bar stays indefinite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final PowerManager powerManager = (PowerManager) Objects.requireNonNull(getSystemService(POWER_SERVICE));
            boolean hasIgnoredBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), App.This.getString(R.string.menu_doze) + "! ", Snackbar.LENGTH_INDEFINITE);
            try {
                View sbView = snackbar.getView();
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(App.This, R.color.light_primary));
                // Replaces the snackbar's layout params to stretch it to full width with no
                // margins.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                sbView.setLayoutParams(params);

                snackbar.setAction(getString(R.string.butt_check), v -> {
                    try {
                        startActivity(new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    } catch (Throwable ignored) {
                    }
                });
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
     * Counts this session toward the rating prompt.
     */
    private void mainDestroy() {
        saveRate();
    }

    /**
     * Unregisters the refresh receiver registered in mainResume and drops any open dialog so it
     * does not outlive the window.
     */
    private void mainPause() {
        unregisterReceiver(mReceiver);
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Rebuilds the menu and the rows so toggles and next-run texts reflect current state, then
     * listens for App.DIMON refresh broadcasts until mainPause.
     */
    private void mainResume() {
        invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
        registerReceiver(mReceiver, new IntentFilter(App.DIMON));
    }

    /**
     * An index of -1 starts a new alarm with default values. Any other index loads a new Alarm
     * from the stored one's save() form, so edits land on that new object and reach Alarms only
     * through Save.
     */
    private void openAlarm(int i) {
        Alarm = new Alarm();
        if (i != -1) {
            Alarm.load(Alarms.Get(i).save());
        }
        showItem();
    }

    /**
     * Asks for one permission. The request code decides whether onRequestPermissionsResult reacts.
     */
    private void requestPermission(String permission, int request) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, request);
    }

    /**
     * Pushes the edited alarm's switches into the editor. Because loadChecks left each box
     * inverted on a fresh view, these calls fire onCheckedChanged, which sets the section
     * visibilities. Sections whose rule combines several fields are set directly below. Callers
     * set Visibility's pause first, so changes snap in place and do not mark the alarm changed.
     */
    private void saveChecks() {
        cAlarm.setChecked(Alarm.alarm);
        cVibra.setChecked(Alarm.vibra);
        cMelody.setChecked(Alarm.melody);
        cVoice.setChecked(Alarm.voice);
        cRange.setChecked(Alarm.volumeRange);
        oAlarmRestart.setVisibility(Alarm.alarm && Alarm.alarmSnooze);
        // The pause between alarm repeats is shown only for an alarm-type entry that repeats more
        // than once.
        oAlarmPause.setVisibility(Alarm.alarm && Alarm.alarmRepeat > 1);
        // Vibration pause matters when anything follows the vibration: voice, melody, hourly mode
        // or more than one repeat.
        oVibraPause.setVisibility(Alarm.voice || Alarm.melody || Alarm.vibraHours || Alarm.vibraNumber > 1);
        oMelodyPause.setVisibility(Alarm.voice || Alarm.melodyHours || Alarm.melodyNumber > 1);
        // Volume range options are hidden while the system volume is used.
        oRangeCheck.setVisibility(!Alarm.volumeSystem);
        oRange.setVisibility(Alarm.volumeRange && !Alarm.volumeSystem);
    }

    /**
     * Advances the rating-prompt counter on each destroy, stopping at 8. When the counter is 1 to
     * 6 and the package was last updated long enough ago, it jumps to 7 first. For example,
     * counter 3 with an old update becomes 7, then 8 is stored, so the next launch opens the
     * prompt. Counters of 8 and 9 are left alone.
     */
    private void saveRate() {
        int i = appLoad();
        if (i > 0 && i < 7) {
            try {
                // lastUpdateTime is the install or update time of this package. Any failure to
                // read it keeps the plain increment.
                long published = App.This.getPackageManager().getPackageInfo(App.This.getPackageName(), 0).lastUpdateTime;
                // more than five days since the last update
                if ((System.currentTimeMillis() - published) > 432000000) {
                    i = 7;
                }
            } catch (Throwable ignored) {
            }
        }
        // 8 is the ceiling: once the prompt is due, the counter waits there until the rate dialog
        // stores 9.
        if (i < 8) {
            i++;
            appSave(i);
        }
    }

    /**
     * Rewrites every value caption from the edited alarm. It also swaps mFormat to the alarm's 12-
     * or 24-hour pattern, which then applies to the alarm list and the hour dialog as well.
     */
    private void saveTexts() {
        eName.setText(Alarm.name);
        // Clearing focus keeps the keyboard from popping up on the name field after a refresh.
        eName.clearFocus();
        // Only hour and minute of the scratch calendar are set; the date part does not reach the
        // formatted text.
        mCalendar.set(Calendar.HOUR_OF_DAY, Alarm.startHour);
        mCalendar.set(Calendar.MINUTE, Alarm.startMin);
        mFormat = new SimpleDateFormat(Alarm.voiceAmPm ? "h:mm a" : "HH:mm");
        tStart.setText(mFormat.format(mCalendar.getTime()));
        mCalendar.set(Calendar.HOUR_OF_DAY, Alarm.stopHour);
        mCalendar.set(Calendar.MINUTE, Alarm.stopMin);
        tStop.setText(mFormat.format(mCalendar.getTime()));
        tInterval.setText(Alarm.interval + " " + App.String(R.string.alarm_minutes));
        // Builds the day list in Monday-first order with Sunday last, then cuts the trailing ", ".
        // For example, Monday and Sunday set read the names at indexes 2 and 1, shown in that
        // order. No day set gives an empty caption.
        mBuilder.setLength(0);
        if (Alarm.dayMon)
            mBuilder = mBuilder.append(mDays[2]).append(", ");
        if (Alarm.dayTue)
            mBuilder = mBuilder.append(mDays[3]).append(", ");
        if (Alarm.dayWed)
            mBuilder = mBuilder.append(mDays[4]).append(", ");
        if (Alarm.dayThu)
            mBuilder = mBuilder.append(mDays[5]).append(", ");
        if (Alarm.dayFri)
            mBuilder = mBuilder.append(mDays[6]).append(", ");
        if (Alarm.daySat)
            mBuilder = mBuilder.append(mDays[7]).append(", ");
        if (Alarm.daySun)
            mBuilder = mBuilder.append(mDays[1]).append(", ");
        mString = mBuilder.toString();
        tDays.setText(mString.length() == 0 ? "" : mString.substring(0, mString.length() - 2));
        mBuilder.setLength(0);
        // disabled stays true unless a button is on. In that case the trailing ", " is cut; with
        // neither button on, the caption reads as disabled rather than empty.
        boolean disabled = true;
        if (Alarm.alarmDismiss) {
            disabled = false;
            mBuilder = mBuilder.append(App.String(R.string.alarm_dismiss)).append(", ");
        }
        if (Alarm.alarmSnooze) {
            disabled = false;
            mBuilder = mBuilder.append(App.String(R.string.alarm_snooze)).append(", ");
        }
        mString = mBuilder.toString();
        tAlarmButtons.setText(disabled ? App.String(R.string.alarm_disabled) : mString.substring(0, mString.length() - 2));
        tAlarmRestart.setText(Alarm.alarmRestart + " " + App.String(R.string.alarm_minutes));
        tAlarmRepeat.setText(Alarm.alarmRepeat + " " + App.String(R.string.alarm_repeat));
        tAlarmPause.setText(Alarm.alarmPause + " " + App.String(R.string.alarm_seconds));
        tVibraBefore.setText(App.String(Alarm.vibraBefore ? R.string.alarm_before : R.string.alarm_after));
        tVibraDuration.setText(Alarm.vibraDuration + " " + App.String(R.string.alarm_millesec));
        // In hourly mode the caption shows the lowercase hours label instead of a repeat count.
        tVibraNumber.setText(Alarm.vibraHours ? App.String(R.string.alarm_hours).toLowerCase() : Alarm.vibraNumber + " " + App.String(R.string.alarm_repeat));
        tVibraPause.setText(Alarm.vibraPause + " " + App.String(R.string.alarm_millesec));
        tMelodyBefore.setText(App.String(Alarm.melodyBefore ? R.string.alarm_before : R.string.alarm_after));
        tMelodyName.setText(Alarm.melodyName);
        // Any non-empty hour slot marks hourly melodies as enabled. The every-hour dialog fills
        // these slots.
        String[] hour = new String[]{Alarm.hour0, Alarm.hour1, Alarm.hour2, Alarm.hour3, Alarm.hour4, Alarm.hour5, Alarm.hour6, Alarm.hour7, Alarm.hour8, Alarm.hour9, Alarm.hour10, Alarm.hour11, Alarm.hour12, Alarm.hour13, Alarm.hour14, Alarm.hour15, Alarm.hour16, Alarm.hour17, Alarm.hour18, Alarm.hour19, Alarm.hour20, Alarm.hour21, Alarm.hour22, Alarm.hour23};
        boolean enabled = false;
        for (String t : hour) {
            if (t.length() != 0) {
                enabled = true;
                break;
            }
        }
        tMelodyEvery.setText(App.String(enabled ? R.string.alarm_enabled : R.string.alarm_disabled));
        tMelodyNumber.setText(Alarm.melodyHours ? App.String(R.string.alarm_hours).toLowerCase() : Alarm.melodyNumber + " " + App.String(R.string.alarm_repeat));
        tMelodyPause.setText(Alarm.melodyPause + " " + App.String(R.string.alarm_millesec));
        // An empty voice name reads as disabled.
        tVoiceName.setText(Alarm.voiceName.length() == 0 ? App.String(R.string.alarm_disabled) : Alarm.voiceName);
        tVoiceFormat.setText(App.String(Alarm.voiceAmPm ? R.string.alarm_12hours : R.string.alarm_24hours));
        // Lists the enabled speech parts in a fixed order and cuts the trailing separator; an
        // empty list gives an empty caption.
        mBuilder.setLength(0);
        if (Alarm.voiceNow)
            mBuilder = mBuilder.append(App.String(R.string.alarm_saynow)).append(", ");
        if (Alarm.voiceExactly)
            mBuilder = mBuilder.append(App.String(R.string.alarm_exactly)).append(", ");
        if (Alarm.voiceExBefore)
            mBuilder = mBuilder.append(App.String(R.string.alarm_exactlybefore)).append(", ");
        if (Alarm.voiceHour)
            mBuilder = mBuilder.append(App.String(R.string.alarm_sayhour)).append(", ");
        if (Alarm.voiceMin)
            mBuilder = mBuilder.append(App.String(R.string.alarm_saymin)).append(", ");
        if (Alarm.voiceExAfter)
            mBuilder = mBuilder.append(App.String(R.string.alarm_exactlyafter)).append(", ");
        if (Alarm.sayName)
            mBuilder = mBuilder.append(App.String(R.string.alarm_name)).append(", ");
        mString = mBuilder.toString();
        tVoiceSays.setText(mString.length() == 0 ? "" : mString.substring(0, mString.length() - 2));
        tVoicePause.setText(Alarm.voicePause + " " + App.String(R.string.alarm_millesec));
        mBuilder.setLength(0);
        // The ignore options are joined with "\r\n", so the trim again removes exactly two
        // characters.
        if (Alarm.ignoreSilent)
            mBuilder = mBuilder.append(App.String(R.string.alarm_silent)).append("\r\n");
        if (Alarm.ignoreMedia)
            mBuilder = mBuilder.append(App.String(R.string.alarm_media)).append("\r\n");
        mString = mBuilder.toString();
        tIgnore.setText(mString.length() == 0 ? App.String(R.string.alarm_disabled) : mString.substring(0, mString.length() - 2));
        // Streams not matched here, STREAM_ALARM included, fall back to the alarm channel label.
        int res;
        if (Alarm.volumeChannel == AudioManager.STREAM_RING) {
            res = R.string.alarm_chringtone;
        } else if (Alarm.volumeChannel == AudioManager.STREAM_MUSIC) {
            res = R.string.alarm_chmedia;
        } else if (Alarm.volumeChannel == AudioManager.STREAM_NOTIFICATION) {
            res = R.string.alarm_chnotice;
        } else if (Alarm.volumeChannel == AudioManager.STREAM_DTMF) {
            res = R.string.alarm_dtmf;
        } else if (Alarm.volumeChannel == AudioManager.STREAM_SYSTEM) {
            res = R.string.alarm_system;
        } else if (Alarm.volumeChannel == AudioManager.STREAM_VOICE_CALL) {
            res = R.string.alarm_chcall;
        } else {
            res = R.string.alarm_chalarm;
        }
        tChannel.setText(App.String(res));
        // The percentage is volumeLevel over the channel's maximum in integer math; for example,
        // level 5 with maximum 7 shows 71%. System volume or a maximum of 0 shows the system
        // label, and that branch also keeps the division from running with 0.
        int max = ((AudioManager) Objects.requireNonNull(App.This.getSystemService(AUDIO_SERVICE))).getStreamMaxVolume(Alarm.volumeChannel);
        tVolume.setText(Alarm.volumeSystem || (max == 0) ? App.String(R.string.alarm_system).toLowerCase() : ((Alarm.volumeLevel * 100) / max) + "%");
        // The volume range times use the pattern set above for the start and stop times.
        mCalendar.set(Calendar.HOUR_OF_DAY, Alarm.volumeStartHour);
        mCalendar.set(Calendar.MINUTE, Alarm.volumeStartMin);
        tVolumeStart.setText(mFormat.format(mCalendar.getTime()));
        mCalendar.set(Calendar.HOUR_OF_DAY, Alarm.volumeStopHour);
        mCalendar.set(Calendar.MINUTE, Alarm.volumeStopMin);
        tVolumeStop.setText(mFormat.format(mCalendar.getTime()));
    }

    @Override
    public void onBackPressed() {
        // mainBack consumes the press when it closes the selection mode or the editor.
        if (mainBack()) return;
        super.onBackPressed();
    }

    /**
     * Applies a switch change after 100 ms. The alarm is marked changed, and the menu rebuilt,
     * only while Visibility's pause is off. So the calls saveChecks makes right after setPause
     * leave the alarm unchanged, since the 100 ms delay falls inside the 300 ms pause.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, final boolean checked) {
        final int id = button.getId();
        button.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (id) {
                    case R.id.check_alarm:
                        // Alarm mode swaps the stop-time section for the alarm section, and the
                        // dependent snooze and pause rows follow.
                        try {
                            Alarm.alarm = checked;
                            oStop.setVisibility(!Alarm.alarm);
                            oAlarm.setVisibility(Alarm.alarm);
                            oAlarmRestart.setVisibility(Alarm.alarm && Alarm.alarmSnooze);
                            oAlarmPause.setVisibility(Alarm.alarm && Alarm.alarmRepeat > 1);
                        } catch (Throwable ignored) {
                        }
                        break;
                    case R.id.check_vibra:
                        Alarm.vibra = checked;
                        oVibra.setVisibility(Alarm.vibra);
                        break;
                    // Melody affects the vibration placement, the pauses and the volume section,
                    // whose visibility depends on whether sound plays.
                    case R.id.check_melody:
                        Alarm.melody = checked;
                        oMelody.setVisibility(Alarm.melody);
                        oVibraBefore.setVisibility(Alarm.voice || Alarm.melody);
                        oVibraPause.setVisibility(Alarm.voice || Alarm.melody || Alarm.vibraHours || Alarm.vibraNumber > 1);
                        oMelodyPause.setVisibility(Alarm.voice || Alarm.melodyHours || Alarm.melodyNumber > 1);
                        oVolume.setVisibility(Alarm.voice || Alarm.melody);
                        break;
                    // Voice toggles the same dependent sections as melody, and also the
                    // melody-placement row, which only matters when speech follows.
                    case R.id.check_voice:
                        Alarm.voice = checked;
                        oVoice.setVisibility(Alarm.voice);
                        oMelodyBefore.setVisibility(Alarm.voice);
                        oVibraBefore.setVisibility(Alarm.voice || Alarm.melody);
                        oVibraPause.setVisibility(Alarm.voice || Alarm.melody || Alarm.vibraHours || Alarm.vibraNumber > 1);
                        oMelodyPause.setVisibility(Alarm.voice || Alarm.melodyHours || Alarm.melodyNumber > 1);
                        oVolume.setVisibility(Alarm.voice || Alarm.melody);
                        break;
                    // When the user turns the range on, the editor scrolls to the bottom 20 ms
                    // later, where the range rows appear.
                    case R.id.check_range:
                        Alarm.volumeRange = checked;
                        oRange.setVisibility(Alarm.volumeRange);
                        if (!Visibility.getPause() && checked)
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mScroll.fullScroll(View.FOCUS_DOWN);
                                }
                            }, 20L);
                        break;
                }
                // The pause check separates user taps from programmatic refreshes; only user taps
                // set changed, which flips the menu from Remove to Save.
                if (!Visibility.getPause() && !Alarm.changed) {
                    Alarm.changed = true;
                    invalidateOptionsMenu();
                }
            }
        }, 100L);
    }

    /**
     * Runs only on the first launch, marked by a zero MAIN_EVERY timestamp, which it stores at
     * once. If the store is empty it seeds two alarms: one whose stop hour is 21, and a disabled
     * alarm-type entry with a bundled melody and no weekend days. Each seeded alarm is added to
     * both Alarms and Alarmd.
     */
    private void sendFirst() {
        if (mShared.getLong("MAIN_EVERY", 0) == 0) {
            mEditor.putLong("MAIN_EVERY", System.currentTimeMillis()).commit();
            Alarmd.Load();
            if (Alarms.Size() == 0) {
                Alarm alarm = new Alarm();
                alarm.stopHour = 21;
                Alarms.Insert(alarm);
                Alarmd.Insert(alarm);
                alarm = new Alarm();
                alarm.alarm = true;
                alarm.enabled = false;
                alarm.melodyName = "Guitar";
                alarm.melodyData = "gutar";
                alarm.daySat = false;
                alarm.daySun = false;
                Alarms.Insert(alarm);
                Alarmd.Insert(alarm);
            }
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the handlers to mail apps. The subject carries the
     * app name and version, and a missing handler is ignored.
     */
    private void sendMail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.fromParts("mailto", App.String(R.string.app_mail), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, App.String(R.string.app_name) + " " + App.Version() + " Feedback");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the editor only when the scroll view is empty, so repeated calls while editing keep
     * the current view. After binding under Visibility's pause, the editor scrolls to the top 20
     * ms later. After 200 ms the list is swapped for the editor, and the action bar gets a close
     * icon and the editor menu.
     */
    private void showItem() {
        if (mScroll.getChildCount() == 0) {
            mScroll.addView(createItem());
            Visibility.setPause();
            saveChecks();
            saveTexts();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScroll.fullScroll(ScrollView.FOCUS_UP);
                }
            }, 20L);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.setVisibility(View.GONE);
                mScroll.setVisibility(View.VISIBLE);
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeAsUpIndicator(R.drawable.ic_close);
                mActionBar.setTitle("");
                // The menu is rebuilt after Alarm is set, so it now shows the editor's Add, Save
                // or Remove and Check items.
                invalidateOptionsMenu();
            }
        }, 200L);
    }

    /**
     * Leaves the editor. It hides the keyboard, removes the editor views so the next showItem
     * builds a fresh one, and restores the list and title. Clearing Alarm switches
     * onCreateOptionsMenu back to the list menu, and unsaved edits are dropped with the copy.
     */
    private void showList() {
        ((InputMethodManager) Objects.requireNonNull(App.This.getSystemService(INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(mScroll.getWindowToken(), 0);
        mScroll.setVisibility(View.GONE);
        mScroll.removeAllViews();
        mList.setVisibility(View.VISIBLE);
        mAdapter.notifyDataSetChanged();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeAsUpIndicator(null);
        mActionBar.setTitle(R.string.app_name);
        // This second call decides the title, picking the pro name when App.ProCheck() is true.
        mActionBar.setTitle(App.ProCheck() ? R.string.app_pro : R.string.app_name);
        if (Alarm != null) {
            Alarm = null;
            invalidateOptionsMenu();
            mAdapter.notifyDataSetChanged();
        }
    }

    public void getNotificationPermission() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the request. INITIAL_REQUEST is the request code returned with the result.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                requestPermission("android.permission.POST_NOTIFICATIONS", INITIAL_REQUEST);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the Back service before building the UI. On API 33 and later it first asks for the
     * notification permission when it is missing.
     */
    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        // App.This is set before Back.Update and the service start, which run before mainCreate
        // assigns it again.
        App.This = getApplicationContext();

        Intent intent = new Intent(App.This, Back.class);
        Back.Update();
        // The action is the string form of Back.ACTION_START_FOREGROUND_SERVICE;
        // onRequestPermissionsResult builds the same intent.
        intent.setAction(String.valueOf(Back.ACTION_START_FOREGROUND_SERVICE));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request is made only while the permission is missing and no rationale is due.
            // The result comes back under the same request code, INITIAL_REQUEST, which is handled in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermission(Manifest.permission.POST_NOTIFICATIONS, INITIAL_REQUEST);
            }
        }

        // startForegroundService exists from API 26, and startService is used below that. Start
        // failures are swallowed so the screen still opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                App.This.startForegroundService(intent);
            } catch (Throwable e) {
                // Сервис может быть не запущен
            }
        } else {
            try {
                App.This.startService(intent);
            } catch (Throwable e) {
                // Сервис может быть не запущен
            }
        }

        mainCreate();
    }

    @Override
    public void onResume() {
        super.onResume();
        mainResume();
    }

    @Override
    public void onPause() {
        // The receiver is removed and any dialog dropped before the superclass pauses.
        mainPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Records this session for the rating prompt before the activity is torn down.
        mainDestroy();
        super.onDestroy();
    }

    // Кнопка Меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Просмотр
        if (Alarm == null) {

            // Добавить
            menu.add(0, R.drawable.ic_add, 0, R.string.butt_add)
                .setIcon(R.drawable.ic_add).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // List-mode settings submenu. Its toggles use string resource ids as item ids, and
            // onOptionsItemSelected dispatches on those ids. The submenu header itself has id 0,
            // which that method hands to super.
            SubMenu prefsMenu = menu.addSubMenu(0, 0, 0, R.string.menu_prefs);
            prefsMenu.setIcon(R.drawable.ic_pref);
            prefsMenu.getItem().setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // The sleep toggle shows checked when App.State() is false, and its title is painted
            // red in that case. The trailing spaces pad the title.
            prefsMenu.add(0, R.string.menu_sleep, 0, App.String(R.string.menu_sleep)+ "   ")
                .setCheckable(true).setChecked(!App.State());
            if (!App.State()) {
                MenuItem item = prefsMenu.findItem(R.string.menu_sleep);
                CharSequence text = item.getTitle();
                SpannableString sString = new SpannableString(text);
                sString.setSpan(new
                    ForegroundColorSpan(Color.parseColor("#D32F2F")), 0, text.length(), 0);
                item.setTitle(sString);
            }

            // Before API 26 the first notification toggle is offered; from API 26 the second one
            // takes its place below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                prefsMenu.add(0, R.string.menu_note, 1, App.String(R.string.menu_note)+ "   ") 
                    .setCheckable(true).setChecked(App.Notice());
                if (!App.Notice()) {
                    MenuItem item = prefsMenu.findItem(R.string.menu_note);
                    CharSequence text = item.getTitle();
                    SpannableString sString = new SpannableString(text);
                    sString.setSpan(new
                            ForegroundColorSpan(Color.parseColor("#D32F2F")), 0, text.length(), 0);
                    item.setTitle(sString);
                }
            }
                
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                prefsMenu.add(0, R.string.menu_note_2, 2, App.String(R.string.menu_note_2)+ "   ")
                    .setCheckable(true).setChecked(App.Notice2());
            }

            // Тема
            prefsMenu.add(0, R.string.menu_dark, 3, App.String(R.string.menu_dark)+ "   ")
                .setCheckable(true).setChecked(App.Theme());
            
            // Оптимизация батареи
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The battery item shows checked, with a red title, while the app is not exempt
                // from optimization. Any error leaves the item out.
                try {
                    boolean ignoreOptimization = ((PowerManager)
                        Objects.requireNonNull(getSystemService(POWER_SERVICE))).isIgnoringBatteryOptimizations(getPackageName());
                    
                    prefsMenu.add(0, R.string.menu_doze, 4, App.String(R.string.menu_doze)+ "   ")
                    .setCheckable(true).setChecked(!ignoreOptimization);

                    if (!ignoreOptimization) {
                        MenuItem item = prefsMenu.findItem(R.string.menu_doze);
                        CharSequence text = item.getTitle();
                        SpannableString sString = new SpannableString(text);
                        sString.setSpan(new
                                ForegroundColorSpan(Color.parseColor("#D32F2F")), 0, text.length(), 0);
                        item.setTitle(sString);
                    }
                } catch (Throwable e) {
                    // Пункт не добавляется
                }
            }

            // Each remaining toggle shows the current App setting, and selecting it flips that
            // setting in onOptionsItemSelected.
            prefsMenu.add(0, R.string.app_tellme, 5, App.String(R.string.app_tellme)).setCheckable(true).setChecked(App.TellCheck());

            //6 Время
            prefsMenu.add(0, R.string.app_timepicker, 6, App.String(R.string.app_timepicker)).setCheckable(true).setChecked(App.TimepickerCheck());

            //7 Напоминание
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                prefsMenu.add(0, R.string.app_notifycheck, 7, App.String(R.string.app_notifycheck)).setCheckable(true).setChecked(App.NotifyCheck());
            }

            prefsMenu.add(0, R.string.menu_call, 8, App.String(R.string.menu_call)).setCheckable(true).setChecked(App.PhoneCall());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                prefsMenu.add(0, R.string.play_speed, 9, App.String(R.string.play_speed)).setCheckable(true).setChecked(App.PlaySpeed());
            }

            prefsMenu.add(0, R.string.audiofocus, 10, App.String(R.string.audiofocus)).setCheckable(true).setChecked(App.PlayFocus());

            prefsMenu.add(0, R.string.googleplaysupport, 11, App.String(R.string.googleplaysupport)).setCheckable(true).setChecked(App.GooglePlaySupport());
            
             //Точные Будильники
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Exact-alarm permission exists from API 31. The item shows checked when exact
                // alarms are allowed, and red when they are not.
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                boolean exactAllowed = alarmManager.canScheduleExactAlarms();
                prefsMenu.add(0, R.string.menu_sys, 12, App.String(R.string.menu_sys)+ "   ")
                .setCheckable(true).setChecked(exactAllowed);
                if (!exactAllowed) {
                    MenuItem item = prefsMenu.findItem(R.string.menu_sys);
                    CharSequence text = item.getTitle();
                    SpannableString sString = new SpannableString(text);
                    sString.setSpan(new
                            ForegroundColorSpan(Color.parseColor("#D32F2F")), 0, text.length(), 0);
                    item.setTitle(sString);
                }
            }

            // О приложении
            SubMenu listMenu = menu.addSubMenu(0, 0, 0, R.string.menu_2);
            // Second submenu with help, about, export, news, feedback and rating entries.
            listMenu.setIcon(R.drawable.abc_ic_menu_overflow_material);
            listMenu.getItem().setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Help appears only when the help text is longer than two characters.
            if (mResources.getString(R.string.info_help).length() > 2) {
                listMenu.add(0,R.string.menu_help,0,R.string.menu_help);}
            listMenu.add(0,R.string.menu_about,0,R.string.menu_about);
            listMenu.add(0,R.string.menu_export,0,R.string.menu_export);
            listMenu.add(0,R.string.menu_news,0,R.string.menu_news);
            listMenu.add(0,R.string.menu_send,0,R.string.menu_send);
            listMenu.add(0,R.string.menu_tg,0,R.string.menu_tg);
            listMenu.add(0,R.string.menu_rate,0,R.string.menu_rate);

            // The license entry appears only for Russian-language users of the non-pro build.
            if (getCurrentLanguage().equals("ru")) {
                if (!App.ProCheck()) {
                    listMenu.add(0, R.string.menu_ads, 0, R.string.menu_ads);
                }
            }

            listMenu.add(0, R.string.menu_about2, 0, R.string.menu_about2);

        } else {
            // Editor menu. A new alarm (id -1) offers Add; an existing one offers Save once
            // changed and Remove while unchanged. The first change calls invalidateOptionsMenu, so
            // Remove turns into Save as soon as anything is edited.
            int id = R.string.butt_add;
            if (Alarm.id != -1) {
                if (Alarm.changed) {
                    id = R.string.butt_save;
                }
                else {
                    id = R.string.butt_remove;
                }
            }
            menu.add(0, id, 0, id).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Испытать
            menu.add(0, R.string.butt_check, 0, "  " + App.String(R.string.butt_check)+ "  ").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * Handles taps on editor rows 100 ms late. The five switch rows toggle their checkbox, which
     * then runs onCheckedChanged. Every other row opens the Dialog keyed by its id and marks the
     * alarm changed at once, even if that dialog is then cancelled.
     */
    @Override
    public void onClick(final View view) {
        view.postDelayed(() -> {
            switch (view.getId()) {
                case R.id.check_alarm_l:
                    cAlarm.setChecked(!cAlarm.isChecked());
                    break;
                case R.id.check_voice_l:
                    // Речь
                    cVoice.setChecked(!cVoice.isChecked());
                    break;
                case R.id.check_vibra_l:
                    // Вибра
                    cVibra.setChecked(!cVibra.isChecked());
                    break;
                case R.id.check_melody_l:
                    // Мелодия
                    cMelody.setChecked(!cMelody.isChecked());
                    break;
                case R.id.check_range_l:
                    // Время
                    cRange.setChecked(!cRange.isChecked());
                    break;
                default:
                    // Диалог для остальных полей, будильник помечается изменённым
                    new Dialog(view.getId()).load().show();
                    if (!Alarm.changed) {
                        Alarm.changed = true;
                        invalidateOptionsMenu();
                    }
            }
        }, 100);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)   {
        // A long press on back behaves like a short one, so it closes selection mode or the editor
        // first.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBackPressed();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    // Выбор меню
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Ids above 0 are the items built in onCreateOptionsMenu, plus android.R.id.home. Their
        // work is posted 100 ms late and the click is reported as handled. Submenu headers carry
        // id 0 and go to super.
        if (item.getItemId() > 0) {
            new Handler().postDelayed(() -> {
                switch (item.getItemId()) {
                    // Toggles the global state, refreshes the services and reschedules all alarms.
                    // The second notification setting is switched on when the state becomes false
                    // and off when it becomes true.
                    case R.string.menu_sleep:
                        App.State(!App.State());
                        Deep.Update();
                        Back.Update();
                        Alarms.Repeat();
                        if (!App.State()) App.Notice2(true);
                        else App.Notice2(false);
                        invalidateOptionsMenu();
                        mAdapter.notifyDataSetChanged();
                        break;
                    case R.string.menu_note:
                        // Toggles the notification setting used before API 26 and lets Back.Update
                        // apply it.
                        App.Notice(!App.Notice());
                        Back.Update();
                        invalidateOptionsMenu();
                        break;
                    // With the second notification off and App.State() false, Back is told to stop
                    // its foreground notification; otherwise Back.Update refreshes it.
                    case R.string.menu_note_2:
                        App.Notice2(!App.Notice2());

                        Intent intent = new Intent(this, Back.class);
                        if (App.Notice2() || App.State()) Back.Update(); else {
                            intent.setAction(STOP_FOREGROUND_ACTION);
                            try {
                                startService(intent);
                            } catch (Throwable e) {
                                // Сервис может быть не запущен
                            }
                        }
                        invalidateOptionsMenu();
                        break;
                    // Restarts the activity with the same intent and no animations, so mainCreate
                    // applies the new theme on the fresh instance.
                    case R.string.menu_dark:
                        // Тема
                        App.Theme(!App.Theme());
                        Back.Update();
                        Intent intentT = getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        overridePendingTransition(0, 0);
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(intentT);
                        break;
                    // Opens the system list of battery-optimization exemptions. Errors are
                    // swallowed.
                    case R.string.menu_doze:
                        // Оптимизация батареи
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                @SuppressLint("BatteryLife")
                                Intent intentA = new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                startActivity(intentA);
                            } catch (Throwable e) {
                                // Настройки недоступны
                            }
                        }
                        break;

                    // Opens the exact-alarm permission page for this package on API 31 and later.
                    case R.string.menu_sys:
                        // Точные Будильники
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName())));
                            }
                        } catch (Throwable e) {
                            // Настройки недоступны
                        }
                        break;

                    case R.string.menu_send:
                        // Написать
                        sendMail();
                        break;
                    case R.string.menu_news:
                        // Новости
                        new Dialog(R.string.menu_news).load().show();
                        break;
                    // Opens the import and export screen and finishes this one, so the list is
                    // rebuilt when the user comes back.
                    case R.string.menu_export:
                        // Импорт / Экспорт БД
                        try {
                            startActivity(new Intent(App.This, ExportImportDB.class));
                            finish();
                        } catch (Throwable e) {
                            // Экран недоступен
                        }
                        break;
                    // Passes this app's package to App.Pack_Rate.
                    case R.string.menu_rate:
                        // Оценить в PlayMarket
                        App.Pack_Rate("calbero.beep.pro");
                        break;
                    case R.string.menu_tg:
                        // Telegram
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram-channel.example/")));
                        } catch (Exception e) {
                                   /*ignore */
                        }
                        break;
                    case R.string.menu_ads:
                        // Лицензия
                        try {
                            startActivity(new Intent(App.This, License.class));
                        } catch (Throwable e) {
                            // Экран недоступен
                        }
                        break;
                    case R.string.menu_about:
                        // О программе
                        new Dialog(R.string.menu_about).load().show();
                        break;

                    case R.string.menu_about2:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                        } catch (Throwable e) {
                            // Магазин недоступен
                        }
                        break;
                    case R.string.menu_help:
                        // Справка
                        try {
                            startActivity(new Intent(App.This, Help.class));
                        } catch (Throwable e) {
                            // Экран недоступен
                        }
                        break;
                    // Toggles phone-call handling and asks for READ_PHONE_STATE when it is
                    // missing. It uses request code 1, which onRequestPermissionsResult does not
                    // act on.
                    case R.string.menu_call:
                        App.PhoneCall(!App.PhoneCall());
                        if (ContextCompat.checkSelfPermission(App.This, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                        }
                        invalidateOptionsMenu();
                        break;

                    case R.string.play_speed:
                        App.PlaySpeed(!App.PlaySpeed());
                        invalidateOptionsMenu();
                        break;

                    case R.string.audiofocus:
                        App.PlayFocus(!App.PlayFocus());
                        invalidateOptionsMenu();
                        break;

                    case R.string.googleplaysupport:
                        App.GooglePlaySupport(!App.GooglePlaySupport());
                        invalidateOptionsMenu();
                        break;

                    // Enables or disables the Tell component to match the toggle without killing
                    // the app. mainCreate adds the matching launcher shortcut only while the
                    // toggle is on.
                    case R.string.app_tellme:
                        App.TellCheck(!App.TellCheck());
                        if (App.TellCheck()) {
                            getPackageManager().setComponentEnabledSetting(new ComponentName(App.This, Tell.class),
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        } else {
                            getPackageManager().setComponentEnabledSetting(new ComponentName(App.This, Tell.class),
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                        invalidateOptionsMenu();
                        break;

                        case R.string.app_timepicker:
                            App.TimepickerCheck(!App.TimepickerCheck());
                            invalidateOptionsMenu();
                            break;

                    case R.string.app_notifycheck:
                        App.NotifyCheck(!App.NotifyCheck());
                        invalidateOptionsMenu();
                        break;
                    // Opens a blank editor for a new alarm.
                    case R.drawable.ic_add:
                        // Добавить
                        openAlarm(-1);
                        break;
                    // The home button shows the close icon in the editor, and closing goes through
                    // the unsaved-changes check.
                    case android.R.id.home:
                        editorFinish();
                        break;
                    // Stores the new alarm in both Alarms and Alarmd, schedules it through
                    // Loop.Repeat and returns to the list.
                    case R.string.butt_add:
                        // Добавлять
                        Alarms.Insert(Alarm);
                        Alarmd.Insert(Alarm);
                        Loop.Repeat(Alarm);
                        showList();
                        break;
                    // Writes the edited copy over the stored alarm in both stores before
                    // rescheduling it.
                    case R.string.butt_save:
                        // Сохранить
                        try {
                            Alarms.Update(Alarm);
                            Alarmd.Update(Alarm);
                            Loop.Repeat(Alarm);
                        } catch (Throwable e) {
                            // Ошибка сохранения не прерывает возврат к списку
                        }
                        showList();
                        break;
                    case R.string.butt_remove:
                        // Удалении
                        new Dialog(R.string.butt_remove).load().show();
                        break;
                    // Plays the edited alarm once in App.CHECK mode without saving it.
                    case R.string.butt_check:
                        // Испытать
                        new Play(Alarm, App.CHECK).start();
                        break;
                }
            }, 100);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                          @NonNull String[] permissions,
                                          @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This handles only request code INITIAL_REQUEST with a grant. It then updates Back and starts it
        // with the same "true" action used in onCreate. The start happens on API 26+ only, so
        // earlier versions rely on the startService call in onCreate.
        if (requestCode == INITIAL_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(App.This, Back.class);
            Back.Update();
            intent.setAction(String.valueOf(Back.ACTION_START_FOREGROUND_SERVICE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.This.startForegroundService(intent);
            }
        }
    }

    /**
     * One modal dialog configured by an id. The constructor binds every widget of the layout,
     * load() fills the parts the id needs and wires OK, and show() displays the dialog and keeps
     * it in mDialog. Most ids are editor row ids; others are string or drawable ids, and 4 is the
     * TTS locale list. Every OK path ends in dismiss(), which also refreshes the editor.
     */
    private class Dialog {
        /**
         * Row button kinds kept in DialogListItem.stat. NONE has no button; LOAD marks a missing
         * entry with a download button; NEXT opens a sub-dialog; MELODY, VOICE and ANDROID play a
         * preview. The adapter's onClick treats any value of MELODY or above as a preview.
         */
        private final int NONE = 0;

        private final int LOAD = 1;

        private final int NEXT = 2;

        private final int MELODY = 3;
        private final int VOICE = 4;
        private final int ANDROID = 5;

        private View mRoot;

        private TextView mTitle;
        private TextView mText;
        private ListView mList;
        private TimePicker mTime;
        private Button mOk;
        private Button mNo;
        private RelativeLayout mCheck;
        private CheckBox mCheckBox;
        private TextView mCheckText;
        private LinearLayout mSeek;
        private TextView mSeekLeft;
        private TextView mSeekValue;
        private TextView mSeekRight;
        private SeekBar mSeekBar;
        private RatingBar mRate;

        /**
         * Per-dialog adapter. Its list starts empty, and load() fills it and sets its mode flags
         * before attaching it.
         */
        private ListAdapter mAdapter;

        /**
         * Chooses the branch of load(). It is also the id passed again when a sub-dialog reopens
         * its parent.
         */
        private int id = NONE;

        public Dialog(int id) {
            this.id = id;

            mRoot = getLayoutInflater().inflate(R.layout.dialog, null);

            // When App.TimepickerCheck() is on, the alternative layout replaces the first
            // inflation; both are bound with the same widget ids below.
            if (App.TimepickerCheck()) mRoot = getLayoutInflater().inflate(R.layout.dialog_tp, null);

            mTitle = mRoot.findViewById(R.id.dialog_title);
            mText = mRoot.findViewById(R.id.dialog_text);
            mList = mRoot.findViewById(R.id.dialog_list);
            mTime = mRoot.findViewById(R.id.dialog_time);
            mOk = mRoot.findViewById(R.id.dialog_butt_ok);
            mNo = mRoot.findViewById(R.id.dialog_butt_no);
            mSeek = mRoot.findViewById(R.id.dialog_seek);
            mSeekLeft = mRoot.findViewById(R.id.dialog_seek_left);
            mSeekValue = mRoot.findViewById(R.id.dialog_seek_value);
            mSeekRight = mRoot.findViewById(R.id.dialog_seek_right);
            mSeekBar = mRoot.findViewById(R.id.dialog_seek_bar);
            mCheck = mRoot.findViewById(R.id.dialog_check);
            mCheckBox = mRoot.findViewById(R.id.dialog_check_box);
            mCheckText = mRoot.findViewById(R.id.dialog_check_text);
            mRate = mRoot.findViewById(R.id.dialog_rate);

            mTitle.setTextColor(mRegular);
            mText.setTextColor(mCaption);
            mSeekLeft.setTextColor(mCaption);
            mSeekValue.setTextColor(mRegular);
            mSeekRight.setTextColor(mCaption);
            mCheckText.setTextColor(mRegular);
            mOk.setTextColor(mAccent);
            mNo.setTextColor(mAccent);

            mList.setDividerHeight(0);
            mAdapter = new ListAdapter();

            // No only closes the dialog; the few cases that reopen a parent dialog replace this
            // handler.
            mNo.setOnClickListener((View v) -> {
                dismiss();
            });

            Ads.showBanner(App.This, Main.this, mRoot, 1);

            // Tapping the label toggles the box, which also runs whatever listener load() attached
            // to it.
            mCheckText.setOnClickListener((View v) -> {
                mCheckBox.setChecked(!mCheckBox.isChecked());
            });
        }

        /**
         * Closes the dialog after 100 ms and sets Passed on any preview started from its rows. If
         * an alarm is being edited, the editor is refreshed at once under Visibility's pause, so
         * values changed by OK show immediately without fades or marking the alarm changed.
         */
        public void dismiss() {
            mRoot.postDelayed(() -> {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (mAdapter.play != null) mAdapter.play.Passed = true;
            }, 100);

            if (Alarm != null) {
                Visibility.setPause();
                saveChecks();
                saveTexts();
            }
        }

        /**
         * Writes a preview of the times between start and stop. min arrives as the seek bar
         * progress, so it is raised by one to get minutes. When alarm (the begin flag) is true,
         * each step that crosses an hour resets the minute to 0. For example, from 08:50 with a
         * 20-minute step the second time is 09:10, or 09:00 with the flag.
         */
        public void interval(boolean alarm, int min) {
            min++;

            // Only hour and minute matter. A fixed calendar day is used, so stop and start compare
            // in milliseconds.
            mCalendar.set(2020, 1, 2, Alarm.stopHour, Alarm.stopMin, 0);
            long stop = mCalendar.getTimeInMillis();
            mCalendar.set(2020, 1, 2, Alarm.startHour, Alarm.startMin, 0);
            // mins follows the calendar's minute so the loop can tell when an hour boundary is
            // crossed.
            int mins = Alarm.startMin;

            // A start not before the stop means the range begins on the previous day.
            if (Alarm.startHour * 60 + Alarm.startMin >= Alarm.stopHour * 60 + Alarm.stopMin) {
                mCalendar.add(Calendar.DAY_OF_YEAR, -1);
            }

            boolean hits = false;

            StringBuilder builder = new StringBuilder(0);
            ArrayList<String> builderList = new ArrayList<>();

            // Each line collects the times of one hour. A line stops collecting past 30 characters
            // and gets " ...". For example, 08:00 to 09:00 every 30 minutes gives "08:00, 08:30"
            // on one line and "09:00" on the next.
            while (mCalendar.getTimeInMillis() <= stop) {
                if (!hits) {
                    builder.append(mFormat.format(mCalendar.getTime()));

                    if (builder.length() > 30) {
                        hits = true;
                        builder.append(" ...");
                    }
                }

                // The calendar carries over hours and days; mins only tracks the minute so the
                // hour break can be detected.
                mCalendar.add(Calendar.MINUTE, min);

                mins += min;
                
                // Crossing an hour closes the current line and starts a new one with collection
                // switched back on.
                if (mins > 59) {
                    mins -= 60;

                    if (alarm) {
                        mCalendar.set(Calendar.MINUTE, 0);
                        mins = 0;
                    }

                    builder.append("\r\n");

                    builderList.add(builder.toString());
                    builder.setLength(0);

                    hits = false;
                } else {
                    if (!hits) {
                        builder.append(", ");
                    }
                }
            }

            // A last line cut short with " ..." gets the separator that the trim below takes off.
            if (hits) builder.append(", ");
            if (builder.length() > 0) builderList.add(builder.toString());

            builder.setLength(0);

            // The cut applies from six lines up; five or fewer appear in full.
            int b = 0;
            int s = builderList.size();

            // Long lists keep the first two lines and the last two.
            for (b = 0; b < s; b++) {
                if (b >= 2 && s >= 6) {
                    builder.append("...\r\n");
                    builder.append(builderList.get(s - 2));
                    builder.append(builderList.get(s - 1));
                    break;
                }

                builder.append(builderList.get(b));
            }

            // An empty preview becomes ", ", so the two-character trim yields an empty string
            // instead of failing. Otherwise the trim removes the final ", " or "\r\n".
            String text = builder.length() == 0 ? ", " : builder.toString();

            mText.setText(text.substring(0, text.length() - 2));
        }

        /**
         * Configures the dialog for its id and returns itself, so callers chain new
         * Dialog(id).load().show(). An id without a case leaves the bare layout.
         */
        public Dialog load() {

            switch (id) {
                // Radio list of the 12- and 24-hour formats. OK stores whether the first row is
                // chosen.
                case R.id.text_voice_format_l:

                    mTitle.setText(R.string.alarm_format);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_12hours), Alarm.voiceAmPm));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_24hours), !Alarm.voiceAmPm));
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        Alarm.voiceAmPm = mAdapter.list.get(0).checked;

                        dismiss();
                    });
                    break;

                // Checkbox list of the speech parts, in the same order that OK reads them back.
                case R.id.text_voice_says_l:

                    mTitle.setText(R.string.alarm_says);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_saynow), Alarm.voiceNow));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_exactly), Alarm.voiceExactly));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_exactlybefore), Alarm.voiceExBefore));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_sayhour), Alarm.voiceHour));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_saymin), Alarm.voiceMin));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_exactlyafter), Alarm.voiceExAfter));
                    // Keeps the exact-time options consistent. While "exactly" (row 1) is on,
                    // exactly one of before (row 2) and after (row 5) stays on; while it is off,
                    // rows 2 and 5 cannot both be on. For example, with rows 1 and 5 on, checking
                    // row 2 turns row 5 off, and unchecking row 2 turns row 5 back on.
                    mAdapter.onChange = (view, checked) -> {
                        int tag = (int) view.getTag();
                        mAdapter.list.get(tag).checked = checked;

                        // Turning on row 1 with neither neighbour set picks "after" as the
                        // default.
                        if (tag == 1 && !mAdapter.list.get(2).checked && !mAdapter.list.get(5).checked) {
                            mAdapter.list.get(5).checked = true;
                            mAdapter.notifyDataSetChanged();
                        }
                        if (tag == 2) {
                            if (mAdapter.list.get(1).checked) {
                                if (mAdapter.list.get(5).checked != !checked) {
                                    mAdapter.list.get(5).checked = !checked;
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                if (checked && mAdapter.list.get(5).checked) {
                                    mAdapter.list.get(5).checked = false;
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        if (tag == 5) {
                            if (mAdapter.list.get(1).checked) {
                                if (mAdapter.list.get(2).checked != !checked) {
                                    mAdapter.list.get(2).checked = !checked;
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                if (checked && mAdapter.list.get(2).checked) {
                                    mAdapter.list.get(2).checked = false;
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    };
                    mAdapter.single = false;
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        Alarm.voiceNow = mAdapter.list.get(0).checked;
                        Alarm.voiceExactly = mAdapter.list.get(1).checked;
                        Alarm.voiceExBefore = mAdapter.list.get(2).checked;
                        Alarm.voiceHour = mAdapter.list.get(3).checked;
                        Alarm.voiceMin = mAdapter.list.get(4).checked;
                        Alarm.voiceExAfter = mAdapter.list.get(5).checked;

                        dismiss();
                    });
                    break;

                // Seek progress p maps to p*10+10 ms, covering 10 to 1990 in 198 steps. For
                // example, 500 ms loads as progress 49.
                case R.id.text_voice_pause_l:

                    mTitle.setText(R.string.alarm_pause);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("10");
                    mSeekRight.setText("1990");
                    mSeekValue.setText("" + Alarm.voicePause);

                    mSeekBar.setMax(198);
                    mSeekBar.setProgress((Alarm.voicePause - 10) / 10);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress * 10 + 10));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.voicePause = mSeekBar.getProgress() * 10 + 10;

                        dismiss();
                    });

                    break;

                // Seek positions 0 to max-1 map to levels 1 to max, and the shown percent is
                // level*100/max. For example, a maximum of 7 gives a left label of 14%, and level
                // 3 shows 42%.
                case R.id.text_volume_l:

                    mTitle.setText(R.string.alarm_volume);
                    final int maxLevel = Objects.requireNonNull((AudioManager) App.This.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(Alarm.volumeChannel);

                    // With a maximum of 0 the seek bar stays hidden and the system checkbox is
                    // disabled.
                    if (maxLevel != 0) {
                        mSeek.setVisibility(View.VISIBLE);

                        mSeekLeft.setText((100 / maxLevel) + "%");
                        mSeekRight.setText("100%");
                        mSeekValue.setText(Alarm.volumeLevel * 100 / maxLevel + "%");

                        mSeekBar.setMax(maxLevel - 1);
                        mSeekBar.setProgress(Alarm.volumeLevel - 1);
                        mSeekBar.setKeyProgressIncrement(1);
                        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                mSeekValue.setText((progress+1)*100/maxLevel + "%");
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                        // The box is first set to the inverse, then the listener is attached, then
                        // the box is set to the real value below. The listener therefore runs once
                        // and enables or disables the seek bar to match.
                        mCheckBox.setChecked(Alarm.volumeSystem == false);
                        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            mSeekBar.setEnabled(isChecked == false);
                            mSeekValue.setTextColor(isChecked ? mCaption : mRegular);
                        });
                    } else mCheckBox.setEnabled(false);

                    mCheck.setVisibility(View.VISIBLE);
                    mCheckText.setText(R.string.alarm_system);
                    mCheckBox.setChecked(Alarm.volumeSystem);

                    // The level is read from the seek bar even when system volume is chosen. For a
                    // custom level, the editor scrolls to the bottom 200 ms after closing, where
                    // the range option now shows.
                    mOk.setOnClickListener(v -> {
                        Alarm.volumeLevel = mSeekBar.getProgress() + 1;
                        Alarm.volumeSystem = mCheckBox.isChecked();

                        dismiss();

                        if(Alarm.volumeSystem == false) mRoot.postDelayed(() -> mScroll.fullScroll(View.FOCUS_DOWN), 200);
                    });

                    break;

                // Voice list. On return from the TTS locale list, mCache brings back the same rows
                // and scroll position. Otherwise the rows are built, and each row's button kind is
                // worked out from what is installed.
                case R.id.text_voice_name_l:

                    mTitle.setText(R.string.alarm_voice);
                    mList.setVisibility(View.VISIBLE);
                    mAdapter.icon = true;

                    if (mCache != null) {
                        mAdapter.list = mCache;
                        mList.setAdapter(mAdapter);
                        mList.setSelection(mFirst);
                        mCache = null;
                    } else {

                        ArrayList<DialogListItem> languages1 = new ArrayList<>();
                        languages1.add(new DialogListItem("Алёна", "rua"));
                        languages1.add(new DialogListItem("Алёна_2", "ruapro"));
                        languages1.add(new DialogListItem("Алиса", "rualisa"));
                        languages1.add(new DialogListItem("Александр", "rualexandr"));
                        languages1.add(new DialogListItem("Алексей", "rualex"));
                        languages1.add(new DialogListItem("Анастасия", "ruanastasia"));
                        languages1.add(new DialogListItem("Ангелина", "ruangel"));
                        languages1.add(new DialogListItem("Анна", "ruanna"));
                        languages1.add(new DialogListItem("Анюта", "ruanuta"));
                        languages1.add(new DialogListItem("Борис", "ruboris"));
                        languages1.add(new DialogListItem("Буратино", "ruburatino"));
                        languages1.add(new DialogListItem("Валера", "ruvalera"));
                        languages1.add(new DialogListItem("Валюха", "ruvaluha"));
                        languages1.add(new DialogListItem("Вера", "ruv"));
                        languages1.add(new DialogListItem("Вероника", "ruveronika"));
                        languages1.add(new DialogListItem("Вероника (веселый)", "ruveronikahumor"));
                        languages1.add(new DialogListItem("Вероника (грустный)", "ruveronikasad"));
                        languages1.add(new DialogListItem("Вероника (флирт)", "ruveronikasexy"));
                        languages1.add(new DialogListItem("Виктор", "ruviktor"));
                        languages1.add(new DialogListItem("Вика", "ruvika"));
                        languages1.add(new DialogListItem("Виктория", "ruvictoria"));
                        languages1.add(new DialogListItem("Владимир", "ruvladimir"));
                        languages1.add(new DialogListItem("Галина", "rugalina"));
                        languages1.add(new DialogListItem("ДартВейдер", "rudartweider"));
                        languages1.add(new DialogListItem("Дарья", "rudaria"));
                        languages1.add(new DialogListItem("Диктор (мужской)", "rudictor"));
                        languages1.add(new DialogListItem("Даша", "rudasha"));
                        languages1.add(new DialogListItem("Диана", "rudiana"));
                        languages1.add(new DialogListItem("Дигало Николай", "digalonik"));
                        languages1.add(new DialogListItem("Джейн", "rujane"));
                        languages1.add(new DialogListItem("Дмитрий", "rudimon"));
                        languages1.add(new DialogListItem("Дорофеев", "rudorofeev"));
                        languages1.add(new DialogListItem("Дорофеев (деловой)", "rudorofeevbiseness"));
                        languages1.add(new DialogListItem("Дорофеев (веселый)", "rudorofeevcomedy"));
                        languages1.add(new DialogListItem("Дорофеев (драматичный)", "rudorofeevdrama"));
                        languages1.add(new DialogListItem("Дорофеев (трагичный)", "rudorofeevtragic"));
                        languages1.add(new DialogListItem("Евгений", "ruevgeniy"));
                        languages1.add(new DialogListItem("Ермил", "ruermil"));
                        languages1.add(new DialogListItem("Захар", "ruzahar"));
                        languages1.add(new DialogListItem("Иван", "ruivan"));
                        languages1.add(new DialogListItem("Иваныч", "ruivanuch"));
                        languages1.add(new DialogListItem("Ирина", "ruir"));
                        languages1.add(new DialogListItem("Иринка", "ruirinka"));
                        languages1.add(new DialogListItem("Катя", "rukat"));
                        languages1.add(new DialogListItem("Константин", "rukonstantin"));
                        languages1.add(new DialogListItem("Кристина", "ruk"));
                        languages1.add(new DialogListItem("Левитан", "rulevitan"));
                        languages1.add(new DialogListItem("Левитан (раздраженный)", "rulevitan2"));
                        languages1.add(new DialogListItem("Ленка", "rulenka"));
                        languages1.add(new DialogListItem("Максим", "rumaksim"));
                        languages1.add(new DialogListItem("Макс (детский)", "rumax"));
                        languages1.add(new DialogListItem("Макс (взрослый)", "rumaxx"));
                        languages1.add(new DialogListItem("Марина", "rum"));
                        languages1.add(new DialogListItem("Мария", "rumaria"));
                        languages1.add(new DialogListItem("Матильда", "rumatilda"));
                        languages1.add(new DialogListItem("МикельАнджелло", "rumikelangello"));
                        languages1.add(new DialogListItem("Михаил", "rumihail"));
                        languages1.add(new DialogListItem("Мужской (Жириновский)", "rumy"));
                        languages1.add(new DialogListItem("Настя", "runast"));
                        languages1.add(new DialogListItem("Наталья", "run"));
                        languages1.add(new DialogListItem("Ника", "runik"));
                        languages1.add(new DialogListItem("Николай", "rumnik"));
                        languages1.add(new DialogListItem("Оксана", "ruoksana"));
                        languages1.add(new DialogListItem("Олег", "ruoleg"));
                        languages1.add(new DialogListItem("Ольга", "ruo"));
                        languages1.add(new DialogListItem("Оленька", "ruolenka"));
                        languages1.add(new DialogListItem("Петр", "rupetr"));
                        languages1.add(new DialogListItem("Путин", "ruputin"));
                        languages1.add(new DialogListItem("Раиса", "ruraisa"));
                        languages1.add(new DialogListItem("Рита", "rurita"));
                        languages1.add(new DialogListItem("Робот", "rurob"));
                        languages1.add(new DialogListItem("Робот (быстрый)", "rurob2"));
                        languages1.add(new DialogListItem("Робот (Коля)", "rurobotkolya"));
                        languages1.add(new DialogListItem("Робот (Маша)", "rurobotmasha"));
                        languages1.add(new DialogListItem("Сергей", "ruserg"));
                        languages1.add(new DialogListItem("Света", "rusveta"));
                        languages1.add(new DialogListItem("Славик", "ruslavik"));
                        languages1.add(new DialogListItem("Смешной (мужской)", "ruhumor"));
                        languages1.add(new DialogListItem("Татьяна", "rut"));
                        languages1.add(new DialogListItem("Ужастик", "ruhorror"));
                        languages1.add(new DialogListItem("Филипп", "rufilip"));
                        languages1.add(new DialogListItem("Экскортница", "rusexy"));
                        languages1.add(new DialogListItem("Яна", "ruyana"));
                        languages1.add(new DialogListItem("Юля (детский)", "rujul"));
                        languages1.add(new DialogListItem("Юлия", "rujulia"));

                        ArrayList<DialogListItem> languages2 = new ArrayList<>();
                        languages2.add(new DialogListItem("Украинский", "ua"));
                        languages2.add(new DialogListItem("Украинский Google", "ua2"));
                        languages2.add(new DialogListItem("Украинский Владимир", "ua3"));
                        languages2.add(new DialogListItem("Украинский Остап", "ua4"));
                        languages2.add(new DialogListItem("Украинский Полина", "ua5"));
                        languages2.add(new DialogListItem("Украинский Робот", "ua6"));
                        languages2.add(new DialogListItem("Украинский Мужской", "ua7"));
                        languages2.add(new DialogListItem("Белорусский", "by"));
                        languages2.add(new DialogListItem("Белорусский Галина", "bygalina"));
                        languages2.add(new DialogListItem("Белорусский Славик", "byslavik"));
                        languages2.add(new DialogListItem("Татарский", "tt"));
                        languages2.add(new DialogListItem("Таджикский", "tjmale"));
                        languages2.add(new DialogListItem("Казахский", "kz"));

                        ArrayList<DialogListItem> languages3 = new ArrayList<>();
                        String pack = App.This.getPackageName();
                        languages3.add(new DialogListItem("English 24hrs (male)", "enuk"));
                        languages3.add(new DialogListItem("English 24hrs (female)", "en2female"));
                        languages3.add(new DialogListItem("English UK (female)", "enbr"));
                        languages3.add(new DialogListItem("Deutsch", "de"));
                        languages3.add(new DialogListItem("Espanol", "es"));
                        languages3.add(new DialogListItem("Espanol (male)", "esmale"));
                        languages3.add(new DialogListItem("Polszczyzna", "enpl"));
                        languages3.add(new DialogListItem("Čeština", "cz"));
                        languages3.add(new DialogListItem("Magyar", "magyar"));
                        languages3.add(new DialogListItem("Latviešu", "lat"));
                        languages3.add(new DialogListItem("Brazilian", "enbrasil"));
                        languages3.add(new DialogListItem("Filipino", "ph"));
                        languages3.add(new DialogListItem("Arabic", "arabic"));
                        languages3.add(new DialogListItem("Arabic (male)", "arabics"));
                        languages3.add(new DialogListItem("Persian", "persian"));
                        languages3.add(new DialogListItem("Kannada (India)", "kannada"));
                        languages3.add(new DialogListItem("Hindi (India)", "hindi"));
                        languages3.add(new DialogListItem("Marathi (India)", "marathi"));
                        languages3.add(new DialogListItem("Turkish (male)", "trmale"));
                        languages3.add(new DialogListItem("Turkish (female)", "trfemale"));
                        languages3.add(new DialogListItem("Turkish2 (male)", "trmale2"));
                        languages3.add(new DialogListItem("Turkish2 (female)", "trfemale2"));
                        languages3.add(new DialogListItem("Indonesian (female)", "indo"));
                        languages3.add(new DialogListItem("Indonesian2 (female)", "indo3"));
                        languages3.add(new DialogListItem("Indonesian3 (male)", "indo2"));
                        languages3.add(new DialogListItem("Indonesian4 (male)", "indo4"));
                        languages3.add(new DialogListItem("Indonesian5 (male)", "indo5"));
                        languages3.add(new DialogListItem("Indonesian6 (female)", "indo6"));
                        languages3.add(new DialogListItem("Indonesian7 (female)", "indo7"));
                        languages3.add(new DialogListItem("Indonesian8 (female)", "indo8"));
                        languages3.add(new DialogListItem("Indonesian9 (female)", "indo9"));
                        languages3.add(new DialogListItem("Indonesian10 (female)", "indo10"));
                        languages3.add(new DialogListItem("Indonesian11 (female)", "indo11"));
                        languages3.add(new DialogListItem("Indonesian12 (female)", "indo12"));
                        languages3.add(new DialogListItem("Slovak (female)", "slovak"));
                        languages3.add(new DialogListItem("\u05e2\u05b4\u05d1\u05b0\u05e8\u05b4\u05d9\u05ea", "ruhw"));

                        // The system TTS row comes first and the Russian row second. The rest
                        // follow in an order chosen by the app's language resource.
                        DialogListItem google = new DialogListItem("TTS >>>", App.ANDROID);
                        // The Russian row's data depends on the package name and on App.Version().
                        // When it is App.NONE, the row counts as a ready voice with no package
                        // check.
                        DialogListItem russian = new DialogListItem("Русский", (!pack.startsWith("calbero.beep.pro") && !App.Version().contains("b")) ? "ru" : App.NONE);
                        DialogListItem english = new DialogListItem("English (female)", pack.startsWith("com.dv.beep") ? App.NONE : "en");

                        mAdapter.list.add(google);
                        mAdapter.list.add(russian);
                        // With the Russian language resource the Russian voices lead; otherwise
                        // English and the other languages come first.
                        if (App.String(R.string.language).compareTo("Русский")==0) {
                        mAdapter.list.addAll(languages1);
                        mAdapter.list.addAll(languages2);
                        mAdapter.list.add(english);
                        mAdapter.list.addAll(languages3);
                        } else {
                        mAdapter.list.add(english);
                        mAdapter.list.addAll(languages3);
                        mAdapter.list.addAll(languages2);
                        mAdapter.list.addAll(languages1);
                        }

                        // Marks the row matching Alarm.voiceData, ignoring case, and remembers its
                        // index for scrolling.
                        PackageManager manager = App.This.getPackageManager();
                        int position = 0;
                        for (DialogListItem item : mAdapter.list) {
                            item.checked = (item.data.compareToIgnoreCase(Alarm.voiceData) == 0);
                            if (item.checked) position = mAdapter.list.indexOf(item);
                            if (item.data.compareTo(App.NONE) == 0) {
                                item.stat = VOICE;
                            } else
                                try {
                                    // The system TTS row opens the locale list (NEXT) only when
                                    // the package named by its data reports at least the fixed
                                    // version code. An older or absent package is handled like a
                                    // missing voice.
                                    if (item.data.compareTo(App.ANDROID) == 0) {
                                        int code = manager.getPackageInfo(item.data, 0).versionCode;
                                        if (code >= 210303120)
                                            item.stat = NEXT;
                                        else
                                            throw new PackageManager.NameNotFoundException();
                                    } else {
                                        // A voice is offered only when a package named
                                        // "calbero.beep." plus the row's data is installed.
                                        // Only presence is checked.
                                        manager.getApplicationInfo(App.DIMON + item.data, 0);
                                        item.stat = VOICE;
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    // Missing entries get a download button and a disabled radio.
                                    // Their main button later calls App.Pack with the entry's
                                    // package.
                                    item.stat = LOAD;
                                    item.enabled = false;
                                }
                        }
                        mList.setAdapter(mAdapter);
                        // Jumps to the selection only when its index is above 3.
                        if (position > 3) mList.setSelection(position);
                    }
                    // The system TTS row's button starts a TextToSpeech engine whose init callback
                    // collects the supported locales and opens Dialog(4). A failure to create the
                    // engine shows a toast instead.
                    mAdapter.onClick = v -> {
                        try {
                            mSpeech = new TextToSpeech(App.This, status -> {

                                mLocales = new ArrayList<>();
                                if (status == TextToSpeech.SUCCESS) {
                                    for (Locale locale : Locale.getAvailableLocales()) {
                                        try {
                                            // Locales the engine supports only by language (0) or
                                            // with a variant (2) are left out. An exception from one
                                            // locale is swallowed so the scan continues.
                                            int result = mSpeech.isLanguageAvailable(locale);
                                            if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE)
                                                mLocales.add(locale);
                                        } catch (Throwable e) {
                                        }
                                    }
                                }
                                // The locales are all that this engine is for.
                                mSpeech.shutdown();
                                // Parks the rows and scroll position before opening Dialog(4); the
                                // voice dialog reopened from there picks them up.
                                mCache = mAdapter.list;
                                mFirst = mList.getFirstVisiblePosition();
                                new Dialog(4).load().show();
                            });
                        } catch(Throwable e) {
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.tts_error, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    };

                    // Takes the name and data of the first checked row. If none is checked, the
                    // alarm keeps its voice.
                    mOk.setOnClickListener(v -> {
                        for (DialogListItem item : mAdapter.list) {
                            if (item.checked) {
                                try {
                                    Alarm.voiceName = item.name;
                                } catch (Throwable e) {
                                }
                                try {
                                    Alarm.voiceData = item.data;
                                } catch (Throwable e) {
                                }
                                break;
                            }
                        }
                        dismiss();
                    });
                    break;

                // choice of a locale offered by the system TTS engine
                case 4: {

                    // With no locales found nothing is filled in. The rows already parked in
                    // mCache still come back when the voice dialog opens next.
                    if(mLocales.size()==0) break;
                    mTitle.setText(R.string.alarm_voice);
                    mList.setVisibility(View.VISIBLE);

                    // Preselects the alarm's saved locale name, or the device default's display
                    // name when none is saved.
                    String name = Alarm.androidName.length() != 0 ? Alarm.androidName : Locale.getDefault().getDisplayName();
                    int position = 0;
                    for (Locale locale : mLocales) {
                        DialogListItem item = new DialogListItem(locale.getDisplayName(), "");
                        item.checked = (item.name.compareToIgnoreCase(name) == 0);
                        // ANDROID rows preview the system engine with the row's locale name.
                        item.stat = ANDROID;
                        mAdapter.list.add(item);
                        if (item.checked) position = mAdapter.list.indexOf(item);
                    }
                    mAdapter.icon = true;
                    mList.setAdapter(mAdapter);
                    if (position > 3) mList.setSelection(position);

                    mOk.setOnClickListener(v -> {
                        for (DialogListItem item : mAdapter.list) {
                            if (item.checked) {
                                try {
                                    Alarm.androidName = item.name;
                                } catch (Throwable e) {
                                }
                                break;
                            }
                        }
                        // Either button reopens the voice dialog 300 ms later, after this one has
                        // closed, so voice selection continues with the cached rows.
                        mOk.postDelayed(() -> new Dialog(R.id.text_voice_name_l).load().show(), 300);
                        dismiss();
                    });

                    mNo.setOnClickListener(v -> {
                        mNo.postDelayed(() -> new Dialog(R.id.text_voice_name_l).load().show(), 300);
                        dismiss();
                    });
                    break;
                }

                // setHour and getHour exist from API 23, and older versions use the current-hour
                // calls. The picker follows the alarm's 12- or 24-hour voice format.
                case R.id.text_start_l:

                    mTitle.setText(R.string.alarm_start);
                    mTime.setVisibility(View.VISIBLE);
                    mTime.setIs24HourView(!Alarm.voiceAmPm);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mTime.setHour(Alarm.startHour);
                        mTime.setMinute(Alarm.startMin);
                    } else {
                        mTime.setCurrentHour(Alarm.startHour);
                        mTime.setCurrentMinute(Alarm.startMin);
                    }

                    mOk.setOnClickListener(v -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Alarm.startHour = mTime.getHour();
                            Alarm.startMin = mTime.getMinute();

                        } else {
                            Alarm.startHour = mTime.getCurrentHour();
                            Alarm.startMin = mTime.getCurrentMinute();

                        }
                        dismiss();
                    });
                    break;

                // Text-only dialogs hide OK and move the No button, relabelled Close, to the right
                // edge.
                case R.string.audiofocus:
                    mTitle.setText(R.string.menu_help);
                    mText.setVisibility(View.VISIBLE);

                    mOk.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mNo.getLayoutParams();
                    params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mNo.setText(R.string.butt_close);

                    mText.setText(R.string.info_system);
                    break;

                case R.string.menu_news:
                    mTitle.setText(R.string.menu_news);
                    mText.setVisibility(View.VISIBLE);

                    mOk.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mNo.getLayoutParams();
                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mNo.setText(R.string.butt_close);

                    mText.setText(R.string.info_news);
                    break;

                // Rating dialog. appSave(9) runs as it opens, so saveRate never counts back to 8
                // and the prompt does not reopen by itself. A rating change is stored 200 ms
                // later; above 3 stars it also calls App.Pack_Rate with this package's name.
                case R.string.menu_rate:
                    mTitle.setText(R.string.menu_rate);
                    mRate.setVisibility(View.VISIBLE);

                    mOk.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) mNo.getLayoutParams();
                    params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mNo.setText(R.string.butt_close);

                    mRate.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> mRoot.postDelayed(() -> {
                        dismiss();
                        appMain(rating);
                        if (rating > 3) App.Pack_Rate(App.This.getPackageName());
                    }, 200));
                    appSave(9);
                    break;

                case R.string.menu_about:
                    mTitle.setText(R.string.menu_about);
                    mText.setVisibility(View.VISIBLE);

                    mOk.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) mNo.getLayoutParams();
                    params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mNo.setText(R.string.butt_close);

                    // Builds the about text from version, author and thanks strings, each value
                    // indented under its heading.
                    String text = App.String(R.string.dialog_version) + "\n   ";
                    text = text + App.Version() + "\n\n";
                    text = text + App.String(R.string.dialog_author) + "\n   ";
                    text = text + App.String(R.string.dialog_authorname) + "\n\n";
                    text = text + App.String(R.string.dialog_thank) + "\n   ";
                    text = text + App.String(R.string.dialog_thankname);

                    mText.setText(text);
                    break;

                // Confirms leaving the editor with unsaved changes. OK returns to the list and
                // drops the edited copy.
                case R.string.dialog_cancel:
                    mTitle.setVisibility(View.GONE);
                    mText.setVisibility(View.VISIBLE);
                    mText.setText(R.string.dialog_cancel);
                    mText.setTextColor(mRegular);

                    mOk.setOnClickListener(v -> {
                        dismiss();
                        showList();
                    });
                    break;

                // Confirms deleting the open alarm. It is marked disabled and passed to
                // Loop.Repeat before it is removed from both stores, then the list returns. Errors
                // are swallowed so the list still shows.
                case R.string.butt_remove:
                    mTitle.setVisibility(View.GONE);
                    mText.setVisibility(View.VISIBLE);
                    mText.setText(R.string.dialog_remove);
                    mText.setTextColor(mRegular);

                    mOk.setOnClickListener(v -> {
                        dismiss();

                        try {
                            Alarm.enabled = false;
                            Loop.Repeat(Alarm);
                            Alarms.Remove(Alarm);
                            Alarmd.Remove(Alarm);
                        } catch (Throwable e) {
                        }
                        showList();
                    });
                    break;

                // Confirms deleting every selected alarm. They are disabled, removed from both
                // stores, and the selection mode ends.
                case R.drawable.ic_remove:
                    mTitle.setVisibility(View.GONE);
                    mText.setVisibility(View.VISIBLE);
                    mText.setText(R.string.dialog_remove);
                    mText.setTextColor(mRegular);

                    mOk.setOnClickListener(v -> {
                        dismiss();
                        Alarms.Disable(mSelect);
                        Alarms.Remove(mSelect);
                        Alarmd.Remove(mSelect);
                        contextFinish();
                    });
                    break;

                // The volume range pickers take their 24-hour setting from mAmPm rather than from
                // the alarm's voice format.
                case R.id.text_volume_start_l:

                    mTitle.setText(R.string.alarm_start);
                    mTime.setVisibility(View.VISIBLE);
                    mTime.setIs24HourView(!mAmPm);
                    mTime.setCurrentHour(Alarm.volumeStartHour);
                    mTime.setCurrentMinute(Alarm.volumeStartMin);

                    mOk.setOnClickListener(v -> {
                        Alarm.volumeStartHour = mTime.getCurrentHour();
                        Alarm.volumeStartMin = mTime.getCurrentMinute();

                        dismiss();
                    });
                    break;

                case R.id.text_volume_stop_l:

                    mTitle.setText(R.string.alarm_stop);
                    mTime.setVisibility(View.VISIBLE);
                    mTime.setIs24HourView(!mAmPm);
                    mTime.setCurrentHour(Alarm.volumeStopHour);
                    mTime.setCurrentMinute(Alarm.volumeStopMin);

                    mOk.setOnClickListener(v -> {
                        Alarm.volumeStopHour = mTime.getCurrentHour();
                        Alarm.volumeStopMin = mTime.getCurrentMinute();

                        dismiss();
                    });
                    break;

                case R.id.text_stop_l:

                    mTitle.setText(R.string.alarm_stop);
                    mTime.setVisibility(View.VISIBLE);
                    mTime.setIs24HourView(!Alarm.voiceAmPm);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mTime.setHour(Alarm.stopHour);
                        mTime.setMinute(Alarm.stopMin);
                    } else {
                        mTime.setCurrentHour(Alarm.stopHour);
                        mTime.setCurrentMinute(Alarm.stopMin);
                    }

                    mOk.setOnClickListener(v -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Alarm.stopHour = mTime.getHour();
                            Alarm.stopMin = mTime.getMinute();

                        } else {
                            Alarm.stopHour = mTime.getCurrentHour();
                            Alarm.stopMin = mTime.getCurrentMinute();

                        }
                        dismiss();
                    });
                    break;

                // Rows are in a fixed order, and OK maps the first checked row back to its stream,
                // defaulting to STREAM_ALARM.
                case R.id.text_channel_l:

                    mTitle.setText(R.string.alarm_channel);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_chalarm), Alarm.volumeChannel == AudioManager.STREAM_ALARM));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_chmedia), Alarm.volumeChannel == AudioManager.STREAM_MUSIC));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_chnotice), Alarm.volumeChannel == AudioManager.STREAM_NOTIFICATION));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_chringtone), Alarm.volumeChannel == AudioManager.STREAM_RING));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_dtmf), Alarm.volumeChannel == AudioManager.STREAM_DTMF));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_chsystem), Alarm.volumeChannel == AudioManager.STREAM_SYSTEM));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_chcall), Alarm.volumeChannel == AudioManager.STREAM_VOICE_CALL));
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        Alarm.volumeChannel = AudioManager.STREAM_ALARM;

                        if (mAdapter.list.get(0).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_ALARM;
                        else if (mAdapter.list.get(1).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_MUSIC;
                        else if (mAdapter.list.get(2).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_NOTIFICATION;
                        else if (mAdapter.list.get(3).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_RING;
                        else if (mAdapter.list.get(4).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_DTMF;
                        else if (mAdapter.list.get(5).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_SYSTEM;
                        else if (mAdapter.list.get(6).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_VOICE_CALL;
                        dismiss();
                    });
                    break;

                // Full weekday names in Monday-first order. OK maps row i back to the day field in
                // the same order.
                case R.id.text_days_l:

                    mTitle.setText(R.string.alarm_days);
                    mList.setVisibility(View.VISIBLE);

                    String[] days = DateFormatSymbols.getInstance().getWeekdays();
                    mAdapter.list.add(new DialogListItem(days[Calendar.MONDAY], Alarm.dayMon));
                    mAdapter.list.add(new DialogListItem(days[Calendar.TUESDAY], Alarm.dayTue));
                    mAdapter.list.add(new DialogListItem(days[Calendar.WEDNESDAY], Alarm.dayWed));
                    mAdapter.list.add(new DialogListItem(days[Calendar.THURSDAY], Alarm.dayThu));
                    mAdapter.list.add(new DialogListItem(days[Calendar.FRIDAY], Alarm.dayFri));
                    mAdapter.list.add(new DialogListItem(days[Calendar.SATURDAY], Alarm.daySat));
                    mAdapter.list.add(new DialogListItem(days[Calendar.SUNDAY], Alarm.daySun));
                    mAdapter.single = false;
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        Alarm.dayMon = mAdapter.list.get(0).checked;
                        Alarm.dayTue = mAdapter.list.get(1).checked;
                        Alarm.dayWed = mAdapter.list.get(2).checked;
                        Alarm.dayThu = mAdapter.list.get(3).checked;
                        Alarm.dayFri = mAdapter.list.get(4).checked;
                        Alarm.daySat = mAdapter.list.get(5).checked;
                        Alarm.daySun = mAdapter.list.get(6).checked;

                        dismiss();
                    });
                    break;

                // Checkbox list of the two ignore options. OK also opens the notification policy
                // access settings on API 23 and later while that access is missing.
                case R.id.text_ignore_l:

                    mTitle.setText(R.string.alarm_ignore);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_silent), Alarm.ignoreSilent));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_media), Alarm.ignoreMedia));
                    mAdapter.single = false;
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        try {
                            Alarm.ignoreSilent = mAdapter.list.get(0).checked;
                        } catch (Throwable e) {
                        }
                        Alarm.ignoreMedia = mAdapter.list.get(1).checked;

                        NotificationManager notificationManager = (NotificationManager) App.This.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                try {
                                    startActivity(intent);
                                } catch (Throwable e) {
                                }
                            }

                        dismiss();
                    });
                    break;

                // Melody picker. Built-in entries come first, then internal media-store sounds
                // keyed by the internal content URI plus the row id. External files go to a
                // separate list keyed by App.EXTERNAL plus their file path. Display names already
                // seen are skipped across both queries, so an external file sharing an internal
                // sound's name is left out.
                case R.id.text_melody_name_l:

                    mTitle.setText(R.string.alarm_melody);
                    mList.setVisibility(View.VISIBLE);

                    ArrayList<DialogListItem> melodies = new ArrayList<>();
                    ArrayList<DialogListItem> external = new ArrayList<>();
                    melodies.add(new DialogListItem("DV - Beep", "beep"));
                    melodies.add(new DialogListItem("DV - Beep2", "beep2"));
                    melodies.add(new DialogListItem("DV - Melody", "start"));
                    melodies.add(new DialogListItem("DV - Cuckoo", "kuku"));
                    melodies.add(new DialogListItem("DV - ICQ", "icq"));
                    melodies.add(new DialogListItem("DV - Siren", "siren"));
                    melodies.add(new DialogListItem("DV - Old clock", "oldclock"));
                    melodies.add(new DialogListItem("DV - Cool", "chix"));
                    melodies.add(new DialogListItem("DV - Bell", "bell"));
                    melodies.add(new DialogListItem("DV - Bell 1", "bell1"));
                    melodies.add(new DialogListItem("DV - Bell 2", "bell2"));
                    melodies.add(new DialogListItem("DV - Bell 3", "bell3"));
                    melodies.add(new DialogListItem("DV - Bell 4", "bell4"));
                    melodies.add(new DialogListItem("DV - Bell 5", "bell5"));
                    melodies.add(new DialogListItem("DV - Bell 6", "bell6"));
                    melodies.add(new DialogListItem("DV - Bell 7", "bell7"));
                    melodies.add(new DialogListItem("DV - Bell 8", "bell8"));
                    melodies.add(new DialogListItem("DV - Bell 9", "bell9"));
                    melodies.add(new DialogListItem("DV - Bell 10", "bell10"));
                    melodies.add(new DialogListItem("DV - Bell 11", "bell11"));
                    melodies.add(new DialogListItem("DV - Bell 12", "bell12"));
                    melodies.add(new DialogListItem("DV - Bell 13", "bell13"));
                    melodies.add(new DialogListItem("DV - Bell 14", "bell14"));
                    melodies.add(new DialogListItem("DV - Bell 15", "bell15"));
                    melodies.add(new DialogListItem("DV - Guitar", "gutar"));
                    melodies.add(new DialogListItem("DV - Robot", "robot"));
                    melodies.add(new DialogListItem("DV - Ship", "sklyanki"));
                    melodies.add(new DialogListItem("DV - USSR", "mayak"));
                    melodies.add(new DialogListItem("DV - USSR 2", "ussr2"));
                    melodies.add(new DialogListItem("DV - USSR 3", "mayak2"));
                    melodies.add(new DialogListItem("DV - USSR 4", "ussr3"));
                    melodies.add(new DialogListItem("DV - USSR 5", "ussr4"));
                    melodies.add(new DialogListItem("DV - USSR 6", "ussr5"));
                    melodies.add(new DialogListItem("DV - NEWS 1", "news1"));
                    melodies.add(new DialogListItem("DV - NEWS 2", "news2"));

                    Cursor cursor = null;
                    ArrayList<String> names = new ArrayList<>();
                    String path = "" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/";
                    try {
                        // Any exception from the query or the cursor is swallowed, and the list
                        // keeps whatever was added before it.
                        cursor = App.This.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                        cursor.moveToFirst();

                        while (cursor.isAfterLast() == false) {
                            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                            if (!names.contains(name)) {
                                names.add(name);
                                String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                                melodies.add(new DialogListItem(name, path + data));
                            }
                            cursor.moveToNext();
                        }
                    } catch (Throwable e) {
                    }
                    if (cursor != null) cursor.close();
                    try {
                        cursor = App.This.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                        cursor.moveToFirst();

                        while (cursor.isAfterLast() == false) {
                            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                            if (!names.contains(name)) {
                                names.add(name);
                                String data = App.EXTERNAL + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                                external.add(new DialogListItem(name, data));
                            }
                            cursor.moveToNext();
                        }
                    } catch (Throwable e) {
                    }
                    if (cursor != null) cursor.close();

                    // The checkbox switches between the external list and the built-in list, and
                    // the setup below fills the rows through its listener.
                    mCheck.setVisibility(View.VISIBLE);
                    mCheckText.setText(R.string.alarm_external);
                    mCheckBox.setChecked(App.External() == false);
                    // Rebuilds the rows for the chosen list and saves the choice with
                    // App.External. On API 23 and later it also requests storage permissions while
                    // they are missing. The setup call below fires this listener once, so that
                    // check also runs when the dialog opens.
                    mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canAccessStorage() == false) {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.BOTTOM, 0, 0);
                                toast.show();
                            }
                            if (canAccessStorage() == false || canReadStorage() == false) {
                                try {
                                    String[] permissions = INITIAL_PERMS;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        permissions = INITIAL_PERMS_33;
                                    }
                                    requestPermissions(permissions, INITIAL_REQUEST);
                                } catch (Throwable e) {
                                    Toast toast = Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        }

                        App.External(isChecked);
                        mAdapter.list.clear();
                        mAdapter.list.addAll(isChecked ? external : melodies);

                        int position = 0;
                        for (DialogListItem item : mAdapter.list) {
                            item.stat = MELODY;
                            // When picking for an hour row, the preselected entry is that hour's
                            // cached data; otherwise it is the alarm's melody.
                            String data = mHour != -1 && mCache != null ? mCache.get(mHour).data : Alarm.melodyData;
                            item.checked = (item.data.compareToIgnoreCase(data) == 0);
                            if (item.checked) position = mAdapter.list.indexOf(item);
                        }
                        mAdapter.icon = true;
                        mList.setAdapter(mAdapter);
                        if (position > 3) mList.setSelection(position);
                    });
                    mCheckBox.setChecked(App.External());

                    // Writes the first checked row either into the alarm or into the parked hour
                    // row, which is also marked checked.
                    mOk.setOnClickListener(v -> {
                        for (DialogListItem item : mAdapter.list) {
                            if (item.checked) {
                                if (mHour == -1) {
                                    try {
                                        Alarm.melodyName = item.name;
                                    } catch (Throwable e) {
                                    }
                                    try {
                                        Alarm.melodyData = item.data;
                                    } catch (Throwable e) {
                                    }
                                } else {
                                    try {
                                        mCache.get(mHour).data = item.data;
                                    } catch (Throwable e) {
                                    }
                                    try {
                                        mCache.get(mHour).checked = true;
                                    } catch (Throwable e) {
                                    }
                                }
                                break;
                            }
                        }
                        // Returning from an hour pick resets mHour and reopens the hour dialog 200
                        // ms later; that dialog reuses mCache with the new value.
                        if (mHour != -1) {
                            mHour = -1;
                            mOk.postDelayed(() -> new Dialog(R.id.text_melody_every_l).load().show(), 200);
                        }
                        dismiss();
                    });
                    // Cancelling an hour pick also returns to the hour dialog instead of just
                    // closing.
                    if (mHour != -1) mNo.setOnClickListener(v -> {
                        mHour = -1;
                        mNo.postDelayed(() -> new Dialog(R.id.text_melody_every_l).load().show(), 200);
                        dismiss();
                    });
                    break;

                // Melody repeat count from 1 to 9 stored as progress count-1. The hours box
                // disables the seek bar, since hourly mode replaces the count.
                case R.id.text_melody_number_l:

                    mTitle.setText(R.string.alarm_number);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("1");
                    mSeekRight.setText("9");
                    mSeekValue.setText("" + Alarm.melodyNumber);

                    mSeekBar.setMax(8);
                    mSeekBar.setProgress(Alarm.melodyNumber - 1);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress + 1));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mCheck.setVisibility(View.VISIBLE);
                    mCheckText.setText(R.string.alarm_hours);
                    // Uses the same inverse-then-real setup as the volume dialog, so the seek
                    // bar's enabled state is synced once.
                    mCheckBox.setChecked(Alarm.melodyHours == false);
                    mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mSeekBar.setEnabled(isChecked == false);
                        mSeekValue.setTextColor(isChecked ? mCaption : mRegular);
                    });
                    mCheckBox.setChecked(Alarm.melodyHours);

                    mOk.setOnClickListener(v -> {
                        Alarm.melodyNumber = mSeekBar.getProgress() + 1;
                        Alarm.melodyHours = mCheckBox.isChecked();

                        dismiss();
                    });
                    break;

                // Melody pause uses the same 10 to 1990 ms mapping as the voice pause.
                case R.id.text_melody_pause_l:

                    mTitle.setText(R.string.alarm_pause);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("10");
                    mSeekRight.setText("1990");
                    mSeekValue.setText("" + Alarm.melodyPause);

                    mSeekBar.setMax(198);
                    mSeekBar.setProgress((Alarm.melodyPause - 10) / 10);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress * 10 + 10));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.melodyPause = mSeekBar.getProgress() * 10 + 10;

                        dismiss();
                    });
                    break;

                // Radio pair choosing whether the melody comes before or after; OK stores whether
                // the first row is chosen.
                case R.id.text_melody_before_l:

                    mTitle.setText(R.string.alarm_ignore);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_before), Alarm.melodyBefore));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_after), Alarm.melodyBefore == false));
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        Alarm.melodyBefore = mAdapter.list.get(0).checked;

                        dismiss();
                    });
                    break;

                // Hourly melody list with 24 rows, each labelled with its hour in mFormat and
                // checked when that hour has a melody. A row's button parks the rows in mCache and
                // opens the melody picker for that hour. OK writes each checked row's data into
                // its hour slot and an empty string for unchecked ones.
                case R.id.text_melody_every_l:

                    mTitle.setText(R.string.alarm_every);
                    mList.setVisibility(View.VISIBLE);
                    mAdapter.icon = true;
                    mAdapter.single = false;

                    if (mCache != null) {
                        mAdapter.list = mCache;
                        mList.setAdapter(mAdapter);
                        mList.setSelection(mFirst);
                        mCache = null;
                    } else {

                        // Tracks the first checked hour so the list can scroll to it.
                        int position = -1;
                        // Minute 0 makes every label read as a whole hour.
                        mCalendar.set(Calendar.MINUTE, 0);
                        String[] hours = {Alarm.hour0, Alarm.hour1, Alarm.hour2, Alarm.hour3, Alarm.hour4, Alarm.hour5, Alarm.hour6, Alarm.hour7, Alarm.hour8, Alarm.hour9, Alarm.hour10,
                                Alarm.hour11, Alarm.hour12, Alarm.hour13, Alarm.hour14, Alarm.hour15, Alarm.hour16, Alarm.hour17, Alarm.hour18, Alarm.hour19, Alarm.hour20, Alarm.hour21, Alarm.hour22, Alarm.hour23};
                        for (int i = 0; i < 24; i++) {
                            mCalendar.set(Calendar.HOUR_OF_DAY, i);
                            DialogListItem item = new DialogListItem(mFormat.format(mCalendar.getTime()), hours[i]);
                            item.checked = (hours[i].length() != 0);
                            item.stat = NEXT;
                            mAdapter.list.add(item);
                            if ((position == -1) && item.checked) position = mAdapter.list.indexOf(item);
                        }
                        mList.setAdapter(mAdapter);
                        if (position > 3) mList.setSelection(position);
                    }
                    mAdapter.onClick = v -> {
                        mHour = (int) v.getTag();
                        mCache = mAdapter.list;
                        mFirst = mList.getFirstVisiblePosition();
                        new Dialog(R.id.text_melody_name_l).load().show();
                    };

                    mOk.setOnClickListener(new View.OnClickListener() {

                        // Unchecked rows yield an empty slot, which saveTexts reads as no melody
                        // for that hour.
                        private String getData(int i) {
                            return mAdapter.list.get(i).checked ? mAdapter.list.get(i).data : "";
                        }

                        @Override
                        public void onClick(View v) {

                            Alarm.hour0 = getData(0);
                            Alarm.hour1 = getData(1);
                            Alarm.hour2 = getData(2);
                            Alarm.hour3 = getData(3);
                            Alarm.hour4 = getData(4);
                            Alarm.hour5 = getData(5);
                            Alarm.hour6 = getData(6);
                            Alarm.hour7 = getData(7);
                            Alarm.hour8 = getData(8);
                            Alarm.hour9 = getData(9);
                            Alarm.hour10 = getData(10);
                            Alarm.hour11 = getData(11);
                            Alarm.hour12 = getData(12);
                            Alarm.hour13 = getData(13);
                            Alarm.hour14 = getData(14);
                            Alarm.hour15 = getData(15);
                            Alarm.hour16 = getData(16);
                            Alarm.hour17 = getData(17);
                            Alarm.hour18 = getData(18);
                            Alarm.hour19 = getData(19);
                            Alarm.hour20 = getData(20);
                            Alarm.hour21 = getData(21);
                            Alarm.hour22 = getData(22);
                            Alarm.hour23 = getData(23);

                            dismiss();
                        }
                    });
                    break;

                // Checkbox list of the dismiss and snooze buttons.
                case R.id.text_alarm_buttons_l:

                    mTitle.setText(R.string.alarm_buttons);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_dismiss), Alarm.alarmDismiss));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_snooze), Alarm.alarmSnooze));
                    mAdapter.single = false;
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        Alarm.alarmDismiss = mAdapter.list.get(0).checked;
                        Alarm.alarmSnooze = mAdapter.list.get(1).checked;

                        dismiss();
                    });
                    break;

                // Alarm repeat count from 1 to 9, stored as progress count-1.
                case R.id.text_alarm_repeat_l:

                    mTitle.setText(R.string.alarm_number);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("1");
                    mSeekRight.setText("9");
                    mSeekValue.setText("" + Alarm.alarmRepeat);

                    mSeekBar.setMax(8);
                    mSeekBar.setProgress(Alarm.alarmRepeat - 1);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress + 1));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.alarmRepeat = mSeekBar.getProgress() + 1;

                        dismiss();
                    });
                    break;

                // Pause between alarm repeats from 1 to 30 seconds, stored as progress value-1.
                case R.id.text_alarm_pause_l:

                    mTitle.setText(R.string.alarm_pause);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("1");
                    mSeekRight.setText("30");
                    mSeekValue.setText("" + Alarm.alarmPause);

                    mSeekBar.setMax(29);
                    mSeekBar.setProgress(Alarm.alarmPause - 1);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress + 1));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.alarmPause = mSeekBar.getProgress() + 1;

                        dismiss();
                    });
                    break;

                // Snooze delay from 1 to 30 minutes, stored as progress value-1.
                case R.id.text_alarm_restart_l:

                    mTitle.setText(R.string.alarm_snooze_after);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("1");
                    mSeekRight.setText("30");
                    mSeekValue.setText("" + Alarm.alarmRestart);

                    mSeekBar.setMax(29);
                    mSeekBar.setProgress(Alarm.alarmRestart - 1);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress + 1));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.alarmRestart = mSeekBar.getProgress() + 1;

                        dismiss();
                    });
                    break;

                // Radio pair choosing whether vibration comes before or after.
                case R.id.text_vibra_before_l:

                    mTitle.setText(R.string.alarm_ignore);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_before), Alarm.vibraBefore));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_after), Alarm.vibraBefore == false));
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        Alarm.vibraBefore = mAdapter.list.get(0).checked;

                        dismiss();
                    });
                    break;

                // Vibration count from 1 to 9, with the hours box disabling the count in the same
                // way as the melody dialog.
                case R.id.text_vibra_number_l:

                    mTitle.setText(R.string.alarm_number);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("1");
                    mSeekRight.setText("9");
                    mSeekValue.setText("" + Alarm.vibraNumber);

                    mSeekBar.setMax(8);
                    mSeekBar.setProgress(Alarm.vibraNumber - 1);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress + 1));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mCheck.setVisibility(View.VISIBLE);
                    mCheckText.setText(R.string.alarm_hours);
                    mCheckBox.setChecked(Alarm.vibraHours == false);
                    mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mSeekBar.setEnabled(isChecked == false);
                        mSeekValue.setTextColor(isChecked ? mCaption : mRegular);
                    });
                    mCheckBox.setChecked(Alarm.vibraHours);

                    mOk.setOnClickListener(v -> {
                        Alarm.vibraNumber = mSeekBar.getProgress() + 1;
                        Alarm.vibraHours = mCheckBox.isChecked();

                        dismiss();
                    });
                    break;

                // Vibration pause uses the 10 to 1990 ms mapping of the other pause dialogs.
                case R.id.text_vibra_pause_l:

                    mTitle.setText(R.string.alarm_pause);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("10");
                    mSeekRight.setText("1990");
                    mSeekValue.setText("" + Alarm.vibraPause);

                    mSeekBar.setMax(198);
                    mSeekBar.setProgress((Alarm.vibraPause - 10) / 10);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress * 10 + 10));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.vibraPause = mSeekBar.getProgress() * 10 + 10;

                        dismiss();
                    });
                    break;

                // Vibration length uses the same 10 to 1990 ms mapping.
                case R.id.text_vibra_duration_l:

                    mTitle.setText(R.string.alarm_duration);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("10");
                    mSeekRight.setText("1990");
                    mSeekValue.setText("" + Alarm.vibraDuration);

                    mSeekBar.setMax(198);
                    mSeekBar.setProgress((Alarm.vibraDuration - 10) / 10);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress * 10 + 10));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.vibraDuration = mSeekBar.getProgress() * 10 + 10;

                        dismiss();
                    });
                    break;

                // The seek bar holds interval-1 (1 to 60 minutes) and the checkbox holds the begin
                // flag; both redraw the preview through interval(). The progress is set before its
                // listener is attached, so the first preview comes from the checkbox's
                // inverse-then-real setup.
                case R.id.text_interval_l:

                    mTitle.setText(R.string.alarm_interval_desc);
                    mText.setVisibility(View.VISIBLE);

                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("1");
                    mSeekRight.setText("60");
                    mSeekValue.setText("" + Alarm.interval);

                    mSeekBar.setMax(59);
                    mSeekBar.setProgress(Alarm.interval - 1);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress + 1));
                            interval(mCheckBox.isChecked(), progress);
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mCheck.setVisibility(View.VISIBLE);
                    mCheckText.setText(R.string.alarm_begin);
                    mCheckBox.setChecked(Alarm.begin == false);
                    mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        interval(isChecked, mSeekBar.getProgress());
                    });
                    mCheckBox.setChecked(Alarm.begin);

                    mOk.setOnClickListener(v -> {
                        Alarm.interval = mSeekBar.getProgress() + 1;
                        Alarm.begin = mCheckBox.isChecked();

                        dismiss();
                    });
                    break;
            }
            return this;
        }

        public void show() {
            try {
                            mDialog = new AlertDialog.Builder(mActivity).create();
                            mDialog.setCancelable(false);
                            mDialog.show();
                            mDialog.setContentView(mRoot);
                            // Setting the content after show() matters, because showing an
                            // AlertDialog installs its own layout, which would replace any view
                            // set earlier. Any failure while building or showing leaves mDialog
                            // null.
                            Objects.requireNonNull(mDialog.getWindow()).setBackgroundDrawableResource((App.Theme() ? R.drawable.dialog_dark : R.drawable.abc_popup_background_mtrl_mult));
                        } catch (Throwable e) {
                           mDialog = null;
                        }
        }
        /**
         * Adapter for dialog lists. In single mode it shows radio buttons and keeps one row
         * checked; otherwise checkboxes toggle independently. With icon set, rows also get buttons
         * chosen by stat. onClick and onChange are hooks that load() sets for NEXT rows and for
         * custom check rules.
         */
        private class ListAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
            public ArrayList<DialogListItem> list = new ArrayList<DialogListItem>();
            public boolean single = true;
            public boolean icon = false;
            public View.OnClickListener onClick;

            public CompoundButton.OnCheckedChangeListener onChange;

           /**
            * Preview started from a row, kept so dismiss() can set its Passed flag.
            */
           public Play play;
            // false while binding, so the check listeners ignore programmatic changes
            private boolean mChanged;

            /**
             * Recycles rows through the holder stored in the view's tag. Holder widgets follow the
             * single and icon flags at inflation time, so load() sets those flags before
             * setAdapter.
             */
            public View getView(int position, View view, ViewGroup parent) {
                DialogListItem item;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.listitem_dialog, null);
                    item = newView(view);
                    view.setTag(item);
                } else {
                    item = (DialogListItem) view.getTag();
                }
                bindView(item, position);
                return view;
            }

            /**
             * Copies one data row into a holder with mChanged off, so setChecked calls made here
             * do not reach onCheckedChanged. Tags carry the position for the listeners, and the
             * name text's tag carries the row's radio or checkbox so a tap on the text can toggle
             * it.
             */
            public void bindView(DialogListItem item, int position) {
                mChanged = false;
                DialogListItem data = list.get(position);
                if (single) {
                    item.radio.setTag(Integer.valueOf(position));
                    item.radio.setChecked(data.checked);
                    item.radio.setEnabled(data.enabled);
                } else {
                    item.check.setTag(Integer.valueOf(position));
                    item.check.setChecked(data.checked);
                    item.check.setContentDescription(getString(R.string.butt_on));
                }
                // stat picks the buttons. LOAD shows a download button plus a play button, NEXT a
                // forward arrow only, and the preview kinds a play button plus a third button.
                if (data.stat != NONE) {
                    item.butt.setTag(Integer.valueOf(position));
                    item.butt.setVisibility(View.VISIBLE);

                    if (data.stat == LOAD) {
                        item.draw.setBackgroundResource(R.drawable.ic_load);
                        item.draw2.setBackgroundResource(R.drawable.ic_play);
                        item.butt2.setVisibility(View.VISIBLE);
                      item.butt.setContentDescription(getString(R.string.butt_add));
                        item.butt3.setVisibility(View.GONE);
                        item.butt2.setTag(Integer.valueOf(position));
                    } else if (data.stat == NEXT) {
                        item.draw.setBackgroundResource(R.drawable.ic_next);
                        item.butt2.setVisibility(View.GONE);
                        item.butt3.setVisibility(View.GONE);
                    } else {
                        item.draw.setBackgroundResource(R.drawable.ic_play);
                        item.butt2.setVisibility(View.GONE);
                        item.butt3.setVisibility(View.VISIBLE);
                        item.draw3.setBackgroundResource(R.drawable.ic_remove);
                        item.draw3.getBackground().setColorFilter(mAccent, PorterDuff.Mode.SRC_ATOP);
                        item.butt3.setTag(Integer.valueOf(position));
                       item.butt.setContentDescription(getString(R.string.app_tellme));
                    }
                    item.draw.getBackground().setColorFilter(mAccent, PorterDuff.Mode.SRC_ATOP);
                }
                item.text.setText(data.name);
                item.text.setTag(R.id.list_item_name, (single ? item.radio : item.check));
                mChanged = true;
            }

            /**
             * Builds a holder for one inflated row, showing only the radio or the checkbox
             * according to single and binding the buttons only when icon is set.
             */
            public DialogListItem newView(View view) {
                DialogListItem item = new DialogListItem();
                if (single) {
                    item.radio = view.findViewById(R.id.list_item_radio);
                    item.radio.setVisibility(View.VISIBLE);
                    item.radio.setOnCheckedChangeListener(this);
                } else {
                    item.check = view.findViewById(R.id.list_item_check);
                    item.check.setVisibility(View.VISIBLE);
                    item.check.setOnCheckedChangeListener(this);
                }
                if (icon) {
                    item.draw = view.findViewById(R.id.list_item_draw);
                    item.draw2 = view.findViewById(R.id.list_item_draw2);
                    item.draw3 = view.findViewById(R.id.list_item_draw3);
                    item.butt = view.findViewById(R.id.list_item_butt);
                    item.butt2 = view.findViewById(R.id.list_item_butt_play);
                    item.butt3 = view.findViewById(R.id.list_item_butt_info);
                    item.butt.setOnClickListener(this);
                    item.butt2.setOnClickListener(this);
                    item.butt3.setOnClickListener(this);
                }
                item.text = view.findViewById(R.id.list_item_name);
                item.text.setTextColor(mRegular);
                item.text.setOnClickListener(this);
                return item;
            }
            public int getCount() {
                return this.list.size();
            }

            public Object getItem(int position) {
                return this.list.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            /**
             * Dispatches on the tapped view. The name text toggles its enabled check button.
             * Otherwise the position tag picks the row. The play button previews a voice over
             * App.CHECK_INET; the third button opens the package's details page, falling back to
             * the app list. The main button previews for MELODY and above; for LOAD and NEXT it
             * closes the dialog and acts 200 ms later.
             */
            public void onClick(View v) {
                CompoundButton rb = (CompoundButton) v.getTag(R.id.list_item_name);
                if (rb != null) {
                    if (rb.isEnabled()) {
                        rb.setChecked(!rb.isChecked());
                    }
                    return;
                }
                int position = ((Integer) v.getTag()).intValue();
                final DialogListItem item = this.list.get(position);
                // findViewById on a view matches the view itself first, so this is true exactly
                // when v carries that id.
                if (v == v.findViewById(R.id.list_item_butt_play)) {
                    // The preview speaks hour and minute with the row's voice, using the edited
                    // alarm's format and pause.
                    Alarm alarm = new Alarm();
                    alarm.voiceData = item.data;
                    alarm.voiceHour = true;
                    alarm.voiceMin = true;
                    alarm.voiceAmPm = Alarm.voiceAmPm;
                    alarm.voicePause = Alarm.voicePause;
                    play = new Play(alarm, App.CHECK_INET);
                    play.start();
                } else if (v == v.findViewById(R.id.list_item_butt_info)) {
                    String packageName = App.DIMON + item.data;
                    try {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
                    }
                } else if (item.stat >= MELODY) {
                    // The preview copies the edited alarm's volume settings; if reading them
                    // fails, the new Alarm's defaults stay.
                    Alarm data = new Alarm();
                    try {
                        data.volumeSystem = Alarm.volumeSystem;
                        data.volumeChannel = Alarm.volumeChannel;
                        data.volumeLevel = Alarm.volumeLevel;
                    } catch (Throwable th) {
                    }
                    data.melodyData = item.data;
                    // A melody preview keeps the alarm's voice and melody pause; other kinds set
                    // up a spoken preview from the row.
                    if (item.stat == MELODY) {
                        data.voiceData = Alarm.voiceData;
                        data.melodyPause = Alarm.melodyPause;
                        play = new Play(data, App.MELODY);
                    } else {
                        data.voiceAmPm = Alarm.voiceAmPm;
                        data.voicePause = Alarm.voicePause;

                        if (item.stat == VOICE) {
                            data.voiceData = item.data;
                        } else {
                            data.voiceData = App.ANDROID;
                            data.androidName = item.name;
                            play = new Play(data, item.stat);
                        }
                        play = new Play(data, App.VOICE);
                    }

                    play.start();
                } else {
                  v.postDelayed(() -> {
                        // LOAD rows pass the package name to App.Pack; NEXT rows call the hook
                        // that load() set.
                        if (item.stat == LOAD) {
                            App.Pack(item.data.compareTo(App.ANDROID) == 0 ? item.data : App.DIMON + item.data);
                        } else {
                            onClick.onClick(v);
                        }
                    },200);
                    dismiss();
                }
            }

            /**
             * Ignored during binding. When an onChange hook is set it takes over. In single mode
             * every row is cleared, the tapped one is checked, and the list redraws so the other
             * radios go off. In multi mode only that row's state is stored.
             */
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                if (mChanged) {
                    int position = ((Integer) v.getTag()).intValue();
                    if (onChange != null) {
                        onChange.onCheckedChanged(v, checked);
                    } else if (single) {
                        Iterator<DialogListItem> it = list.iterator();
                        while (it.hasNext()) {
                            DialogListItem item = it.next();
                            if (item.radio != v) {
                                item.checked = false;
                            }
                        }
                        list.get(position).checked = true;
                        notifyDataSetChanged();
                    } else {
                        list.get(position).checked = checked;
                    }
                }
            }
        }
    }

    /**
     * Wraps a layout that is shown or hidden with a fade. A static Pause flag, shared by every
     * instance and read by onCheckedChanged, makes changes instant for 300 ms after setPause,
     * covering programmatic refreshes.
     */
    private static class Visibility {

        private static boolean Pause;

        private View mLayout;

        public Visibility(View view) {
            mLayout = view;
        }

        public static boolean getPause() {
            return Pause;
        }

        /**
         * Sets the flag and clears it from a background thread after 300 ms. Each call starts its
         * own timer, and the earliest timer to finish clears the flag.
         */
        public static void setPause() {
            Pause = true;

            new Thread() {
                @Override
                public void run() {
                    App.Sleep(300L);
                    Pause = false;
                }
            }.start();
        }

        /**
         * While paused, visibility and alpha are set directly. Otherwise only a real change
         * animates. Showing a gone layout makes it visible at alpha 0 when the fade starts and
         * fades it to 1. Hiding a visible one fades it to 0 and sets it gone at the end.
         */
        public void setVisibility(boolean visible) {
            if (Pause) {
                mLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                mLayout.setAlpha(visible ? 1 : 0);

                return;
            }

            if (visible) {
                if (mLayout.getVisibility() == View.GONE) {
                    mLayout.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            mLayout.setVisibility(View.VISIBLE);
                            mLayout.setAlpha(0f);
                        }
                    });
                }
            } else {
                if (mLayout.getVisibility() == View.VISIBLE) {
                    mLayout.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Adapter over the alarm store. Counts and rows come straight from Alarms, so
     * notifyDataSetChanged is all a change needs. Each row shows name, start and stop, days, notes
     * and an enable checkbox that writes through to the alarm.
     */
    private class ListAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        private boolean mChanged;

        @Override
        public int getCount() {
            return Alarms.Size();
        }

        @Override
        public Object getItem(int position) {
            return Alarms.Get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_alarm, null);
                item = newView(convertView);
                convertView.setTag(item);
            } else {
                item = (ListItem) convertView.getTag();
            }

            // Selected alarms draw in the activated state while the action mode is open.
            convertView.setActivated(mSelect.contains(Alarms.Get(position)));

            bindView(item, position);

            return convertView;
        }

        public ListItem newView(View view) {
            ListItem item = new ListItem();

            item.start = view.findViewById(R.id.item_start);
            item.stop = view.findViewById(R.id.item_stop);
            item.name = view.findViewById(R.id.item_title);
            item.days = view.findViewById(R.id.item_days);
            item.note = view.findViewById(R.id.item_notes);
            item.check = view.findViewById(R.id.item_check);

            item.check.setOnCheckedChangeListener(this);

            item.start.setBackgroundColor(mColors);
            item.stop.setBackgroundColor(mColors);
            item.days.setTextColor(mAccent);
            item.note.setTextColor(mCaption);

            item.back = view.findViewById(R.id.item_check_back);
            item.back.setOnClickListener(this);

            return item;
        }

        public void bindView(ListItem item, int position) {
            // Reads the alarm at this position fresh on each bind, so moves and removals show
            // after a redraw.
            final Alarm ai = Alarms.Get(position);

            // Ignore check changes made while binding.
            mChanged = false;

            item.check.setTag(position);
            item.check.setChecked(ai.enabled);
            item.back.setContentDescription(ai.enabled ? getString(R.string.butt_on) : getString(R.string.butt_off));
            
            // The checkbox is enabled only while App.State() is true. The row text uses the
            // regular color only when the state is on and the alarm is enabled, and the caption
            // color otherwise.
            item.check.setEnabled(App.State());
            item.back.setTag(item.check);

            mChanged = true;

            int color = App.State() && ai.enabled ? mRegular : mCaption;

            item.name.setTextColor(color);
            item.start.setTextColor(color);
            item.stop.setTextColor(color);

            String name;

            // Unnamed entries get a generic alarm or speech label, with " #" and the position
            // appended except for the first row. For example, an unnamed alarm-type entry in the
            // third row reads like "Alarm #2".
            if (ai.name.length() == 0) {
                if (ai.alarm) {
                    String alarm = getResources().getString(R.string.alarm_alarm);
                    name = position > 0 ? getResources().getString(R.string.alarm_alarm) + " #" + position : alarm;

                    item.name.setVisibility(View.VISIBLE);
                    item.name.setText(name);
                } else {
                    String says = getResources().getString(R.string.alarm_says);
                    name = position > 0 ? getResources().getString(R.string.alarm_says) + " #" + position : says;

                    item.name.setVisibility(View.VISIBLE);
                    item.name.setText(name);
                }
            } else {
                item.name.setVisibility(View.VISIBLE);
                item.name.setText(ai.name);
            }

            // Year, month and day are placeholders; only hour and minute reach the formatted text.
            mCalendar.set(0, 0, 0, ai.startHour, ai.startMin, 0);
            mString = mFormat.format(mCalendar.getTime());

            if (mString.length() == 0) {
                item.start.setVisibility(View.GONE);
            } else {
                item.start.setVisibility(View.VISIBLE);
                item.start.setText(mString);
            }

            mCalendar.set(0, 0, 0, ai.stopHour, ai.stopMin, 0);
            mString = mFormat.format(mCalendar.getTime());

            // Alarm-type entries show only a start time.
            if (mString.length() == 0 || ai.alarm) {
                item.stop.setVisibility(View.GONE);
            } else {
                item.stop.setVisibility(View.VISIBLE);
                item.stop.setText(mString);
            }

            mBuilder.setLength(0);

            // Same Monday-first day list as the editor, trimmed the same way.
            if (ai.dayMon) mBuilder.append(mDays[2]).append(", ");
            if (ai.dayTue) mBuilder.append(mDays[3]).append(", ");
            if (ai.dayWed) mBuilder.append(mDays[4]).append(", ");
            if (ai.dayThu) mBuilder.append(mDays[5]).append(", ");
            if (ai.dayFri) mBuilder.append(mDays[6]).append(", ");
            if (ai.daySat) mBuilder.append(mDays[7]).append(", ");
            if (ai.daySun) mBuilder.append(mDays[1]).append(", ");

            mString = mBuilder.toString();

            if (mString.length() == 0) {
                item.days.setVisibility(View.GONE);
            } else {
                item.days.setVisibility(View.VISIBLE);
                item.days.setText(mString.substring(0, mString.length() - 2));
            }

            // The voice note comes first. Melody and vibration notes go to the front when their
            // before flag is set, and to the end otherwise. For example, voice, melody before and
            // vibration after give melody, voice, vibration.
            ArrayList<String> notes = new ArrayList<String>();

            if (ai.voice) notes.add(App.String(R.string.alarm_voice).toLowerCase() + " - " + ai.voiceName.toLowerCase());
            if (ai.melody) notes.add(ai.melodyBefore ? 0 : notes.size(), App.String(R.string.alarm_melody).toLowerCase() + " " + ai.melodyData);
            if (ai.vibra) notes.add(ai.vibraBefore ? 0 : notes.size(), App.String(R.string.alarm_vibra).toLowerCase());
            // The interval note appears only for non-alarm entries with a positive interval.
            if (ai.interval > 0 && !ai.alarm) notes.add(App.String(R.string.alarm_interval).toLowerCase() + " - " + ai.interval + App.String(R.string.alarm_minutes).toLowerCase());

            // The next-run text is read from default preferences under "next_" plus the alarm id,
            // with "---" when absent. It always forms the last line.
            String next = PreferenceManager.getDefaultSharedPreferences(App.This).getString("next_" + ai.id, "---");

            notes.add(App.String(R.string.butt_on).toLowerCase() + " " + next);

            mBuilder.setLength(0);

            for (String o : notes) {
                mBuilder.append(o).append("\n");
            }

            mString = mBuilder.toString();

            if (mString.length() == 0) {
                item.note.setVisibility(View.GONE);
            } else {
                item.note.setVisibility(View.VISIBLE);
                // Cuts the final newline left by the loop.
                item.note.setText(mString.substring(0, mString.length() - 1));
            }
        }

        /**
         * The larger tap area behind the checkbox calls onCheckedChanged with the flipped state
         * directly. This works even while the checkbox itself is disabled, and the rebind then
         * shows the new state.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.item_check_back) {
                CheckBox check = (CheckBox) v.getTag();

                onCheckedChanged(check, !check.isChecked());
            }
        }

        /**
         * Writes the enabled flag into the stored alarm, reschedules it, persists it and redraws.
         * Changes made during binding are skipped.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!mChanged) return;

            Alarm ai = Alarms.Get((int) buttonView.getTag());

            ai.enabled = isChecked;

            Loop.Repeat(ai);
            Alarmd.Update(ai);
            notifyDataSetChanged();
        }
    }

    /**
     * View holder for one alarm row, kept in the row view's tag by getView.
     */
    private class ListItem {
        public RelativeLayout back;
        public CheckBox check;
        public TextView start;
        public TextView stop;
        public TextView name;
        public TextView days;
        public TextView note;
    }
}
