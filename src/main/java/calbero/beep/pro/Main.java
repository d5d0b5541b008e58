package calbero.beep.pro;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.preference.PreferenceManager;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Alarmd;
import calbero.beep.pro.data.Alarms;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Main extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private class DialogListItem {
        public RelativeLayout butt;
        public RelativeLayout butt2;
        public RelativeLayout butt3;
        public CheckBox check;
        public ImageView draw;
        public ImageView draw2;
        public ImageView draw3;
        public RadioButton radio;
        public TextView text;
        public int stat = 0;
        public boolean enabled = true;
        public String name;
        public String data;
        public boolean checked;

        public DialogListItem() {
        }

        public DialogListItem(String name, String data) {
            this.name = name;
            this.data = data;
        }

        public DialogListItem(String name, boolean checked) {
            this.name = name;
            this.checked = checked;
        }
    }

    public static final String STOP_FOREGROUND_ACTION = "dv.beep.STOP_FOREGROUND_ACTION";

    private static final int INITIAL_REQUEST = 1337;
    private static final String S_MAIN_APP = "MAIN_APP2";
    private static final String S_RATE_APP = "RATE_APP2";
    private static final String[] INITIAL_PERMS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };
    /**
     * Requested instead of INITIAL_PERMS on API 33 and above.
     */
    public static String[] INITIAL_PERMS_33 = {
            "android.permission.READ_MEDIA_AUDIO"
    };

    private boolean THEME = false;
    private boolean mAmPm;
    private int mBackground;
    private int mAccent;
    private int mColors;
    private int mFirst;
    private int mRegular;
    private int mDivider;
    private int mCaption;
    private int mHour = -1;
    private String mString;
    private String[] mDays;
    private ArrayList<Locale> mLocales;
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mShared;
    private Resources mResources;
    private ActionBar mActionBar;
    private AlertDialog Dialog_2;
    private ActionMode mActionMode;
    private AppCompatActivity mActivity;
    private TextToSpeech mSpeech;
    private BroadcastReceiver mReceiver;
    private SimpleDateFormat mFormat;
    private StringBuilder mBuilder;
    private ArrayList<DialogListItem> mCache;
    private ArrayList<Alarm> mSelect = new ArrayList<>();
    private Calendar mCalendar;
    private ListView mList;
    private ScrollView mScroll;
    private ListAdapter mAdapter;
    private Alarm Alarm;
    private final String DIV = ", ";

    private ActionMode.Callback mContextCallback = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.drawable.ic_down) {
                Alarms.MoveDown(mSelect);
                mAdapter.notifyDataSetChanged();
            } else if (id == R.drawable.ic_remove) {
                // Removal goes through a confirmation dialog instead of deleting at once.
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
            menu.add(0, R.drawable.ic_remove, 0, null).setIcon(R.drawable.ic_remove).setShowAsActionFlags(2);
            menu.add(0, R.drawable.ic_down, 0, null).setIcon(R.drawable.ic_down).setShowAsActionFlags(2);
            menu.add(0, R.drawable.ic_up, 0, null).setIcon(R.drawable.ic_up).setShowAsActionFlags(2);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, so the selection never outlives the action bar.
            mSelect.clear();
            mAdapter.notifyDataSetChanged();
            mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu built in onCreateActionMode needs no update.
            return false;
        }
    };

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

    private int appLoad() {
        // Once the stored float exceeds 3.0 this returns 9, so loadRate, which fires only on 8,
        // can no longer show the rate dialog; otherwise the stored int is returned, 0 if never
        // saved.
        return mShared.getFloat(S_MAIN_APP, 0.0f) > 3.0f ? 9 : mShared.getInt(S_RATE_APP, 0);
    }

    private void appMain(float number) {
        // commit() writes synchronously, so the value is on disk before this returns.
        mEditor.putFloat(S_MAIN_APP, number).commit();
    }

    private void appSave(int number) {
        mEditor.putInt(S_RATE_APP, number).commit();
    }

    private boolean canAccessStorage() {
        // From API 33 the media-audio permission stands in for both legacy storage permissions, so
        // both checks ask for it there.
        return hasPermission(Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO"
                : "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private boolean canReadStorage() {
        return hasPermission(Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO"
                : "android.permission.READ_EXTERNAL_STORAGE");
    }

    private void contextCheck(int index) {
        Alarm alarm = Alarms.Get(index);
        // Toggles the tapped alarm in or out of the selection.
        if (!mSelect.isEmpty() && mSelect.contains(alarm)) {
            mSelect.remove(alarm);
        } else {
            mSelect.add(alarm);
        }
        mAdapter.notifyDataSetChanged();
        // An empty selection ends the action mode; a non-empty one makes sure it is running.
        if (mSelect.isEmpty()) {
            contextFinish();
        } else {
            contextCreate();
        }
    }

    private void contextCreate() {
        // Guard so repeated selections never stack a second action mode.
        if (mActionMode == null) {
            mActionMode = startSupportActionMode(mContextCallback);
        }
    }

    /**
     * Returns true when an action mode was closed, so the caller can treat the back press as
     * handled.
     */
    private boolean contextFinish() {
        if (mActionMode != null) {
            mActionMode.finish();
            return true;
        }
        return false;
    }

    private View createItem() {
        View view = getLayoutInflater().inflate(R.layout.settings, null);
        // loadChecks reads fields of Alarm, so Alarm must be non-null before createItem is called.
        loadOptions(view);
        loadChecks(view);
        loadTexts(view);
        return view;
    }

    /**
     * Returns false when no alarm is being edited; otherwise unsaved changes prompt the cancel
     * dialog and an unchanged alarm goes straight back to the list.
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

    private String getCurrentLanguage() {
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 the first entry is the user's top preferred locale.
            return LocaleList.getDefault().get(0).getLanguage();
        }
        return Locale.getDefault().getLanguage();
    }

    private boolean hasPermission(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    private void loadChecks(View root) {
        cAlarm = root.findViewById(R.id.check_alarm);
        cVibra = root.findViewById(R.id.check_vibra);
        cMelody = root.findViewById(R.id.check_melody);
        cVoice = root.findViewById(R.id.check_voice);
        cRange = root.findViewById(R.id.check_range);
        // Each box is checked when its alarm flag is false. The states are set before the
        // listeners are attached, so loading never fires onCheckedChanged.
        cAlarm.setChecked(!Alarm.alarm);
        cVibra.setChecked(!Alarm.vibra);
        cMelody.setChecked(!Alarm.melody);
        cVoice.setChecked(!Alarm.voice);
        cRange.setChecked(!Alarm.volumeRange);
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

    private void loadItem() {
        mScroll = findViewById(R.id.main_options);
        mScroll.setBackgroundColor(mBackground);
        mDays = DateFormatSymbols.getInstance().getShortWeekdays();
        // True when the locale's default pattern contains "H", the 0-23 hour field.
        mAmPm = new SimpleDateFormat().toLocalizedPattern().contains("H");
        // Fixed 24-hour format, e.g. 7:05 pm is "19:05".
        mFormat = new SimpleDateFormat("HH:mm");
        mCalendar = Calendar.getInstance();
        mBuilder = new StringBuilder(0);
        mString = "";
    }

    private void loadList() {
        mList = findViewById(R.id.main_items);
        mAdapter = new ListAdapter();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context con, Intent it) {
                // Any broadcast delivered here only refreshes the list.
                mAdapter.notifyDataSetChanged();
            }
        };
        mList.setAdapter(mAdapter);
        mList.setBackgroundColor(mBackground);
        mList.setDivider(new ColorDrawable(mDivider));
        mList.setDividerHeight(2);
        // While a selection is active, a tap toggles selection instead of opening the alarm.
        mList.setOnItemClickListener((parent, v, index, id) -> {
            if (mSelect.isEmpty()) {
                openAlarm(index);
            } else {
                contextCheck(index);
            }
        });
        // Returning true consumes the long press, so no click follows it.
        mList.setOnItemLongClickListener((parent, v, index, id) -> {
            contextCheck(index);
            return true;
        });
        showList();
        // Runs 100 ms after the list is first shown, on the thread that created the Handler.
        new Handler().postDelayed(() -> {
            Deep.Update();
            Back.Update();
            Alarmd.Load();
            // A failure in Repeat is swallowed so the list refresh below still runs.
            try {
                Alarms.Repeat();
            } catch (Throwable th) {
            }
            mAdapter.notifyDataSetChanged();
        }, 100);
    }

    private void loadNews() {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(App.This);
        // The stored code differs on first run (default 0) or after the constant changes, and it
        // is written back at once, so the news dialog shows once per value.
        boolean update = sPrefs.getInt("VERSION_CODE", 0) != 8_000_000;
        sPrefs.edit().putInt("VERSION_CODE", 8_000_000).apply();
        loadShow(update, R.string.menu_news);
    }

    private void loadOptions(View root) {
        oStop = new Visibility((LinearLayout) root.findViewById(R.id.option_stop));
        oAlarm = new Visibility((LinearLayout) root.findViewById(R.id.option_alarm));
        oAlarmRestart = new Visibility((LinearLayout) root.findViewById(R.id.option_alarm_restart));
        oAlarmPause = new Visibility((LinearLayout) root.findViewById(R.id.option_alarm_pause));
        oVibra = new Visibility((LinearLayout) root.findViewById(R.id.option_vibra));
        oVibraBefore = new Visibility((LinearLayout) root.findViewById(R.id.option_vibra_before));
        oVibraPause = new Visibility((LinearLayout) root.findViewById(R.id.option_vibra_pause));
        oMelody = new Visibility((LinearLayout) root.findViewById(R.id.option_melody));
        oMelodyBefore = new Visibility((LinearLayout) root.findViewById(R.id.option_melody_before));
        oMelodyPause = new Visibility((LinearLayout) root.findViewById(R.id.option_melody_pause));
        oVoice = new Visibility((LinearLayout) root.findViewById(R.id.option_voice));
        oRangeCheck = new Visibility((RelativeLayout) root.findViewById(R.id.option_volume_check));
        oRange = new Visibility((LinearLayout) root.findViewById(R.id.option_volume_range));
        oVolume = new Visibility((LinearLayout) root.findViewById(R.id.setting_volume));
    }

    private boolean loadRate() {
        // Shows the rate dialog only when appLoad() is exactly 8 and reports whether it was
        // scheduled.
        return loadShow(appLoad() == 8, R.string.menu_rate);
    }

    private boolean loadShow(boolean need, int rays) {
        if (need) {
            // Shown 200 ms later; the return value only reports that it was scheduled.
            new Handler().postDelayed(() -> new Dialog(rays).load().show(), 200);
        }
        return need;
    }

}
