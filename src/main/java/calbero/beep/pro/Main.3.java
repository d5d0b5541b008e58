package calbero.beep.pro;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Alarmd;
import calbero.beep.pro.data.Alarms;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

/**
 * Screen for the alarm list and for the editor of a single alarm. Only one of mList and mScroll is
 * visible at a time, and Alarm is non-null only while the editor is open.
 */
public class Main extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private ActionBar mActionBar;
    private Alarm Alarm;
    private ListAdapter mAdapter;
    private StringBuilder mBuilder;
    private Calendar mCalendar;
    private String[] mDays;
    private SharedPreferences.Editor mEditor;
    private SimpleDateFormat mFormat;
    private ListView mList;
    private BroadcastReceiver mReceiver;
    private ScrollView mScroll;
    private SharedPreferences mShared;
    private String mString;
    private EditText eName;
    private CheckBox cAlarm, cMelody, cRange, cVibra, cVoice;
    private TextView tAlarmButtons, tAlarmPause, tAlarmRepeat, tAlarmRestart, tChannel, tDays, tIgnore, tInterval, tMelodyBefore, tMelodyEvery, tMelodyName, tMelodyNumber, tMelodyPause, tStart, tStop, tVibraBefore, tVibraDuration, tVibraNumber, tVibraPause, tVoiceFormat, tVoiceName, tVoicePause, tVoiceSays, tVolume, tVolumeStart, tVolumeStop;
    private Visibility oAlarm, oAlarmPause, oAlarmRestart, oMelody, oMelodyBefore, oMelodyPause, oRange, oRangeCheck, oStop, oVibra, oVibraBefore, oVibraPause, oVoice, oVolume;

    private void mainResume() {
        invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
        // The filter matches only intents whose action equals this exact string.
        registerReceiver(mReceiver, new IntentFilter("calbero.beep."));
    }

    /**
     * An index of -1 opens a blank new alarm. Any other index fills the draft through save() and
     * load() rather than holding the list's own object.
     */
    private void openAlarm(int i) {
        Alarm = new Alarm();
        if (i != -1) {
            Alarm.load(Alarms.Get(i).save());
        }
        showItem();
    }

    private void requestPermission(String permission, int request) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, request);
    }

    private void saveChecks() {
        // setChecked fires onCheckedChanged when a state changes. showItem sets the pause flag
        // first, so filling these boxes does not count as a user edit.
        cAlarm.setChecked(Alarm.alarm);
        cVibra.setChecked(Alarm.vibra);
        cMelody.setChecked(Alarm.melody);
        cVoice.setChecked(Alarm.voice);
        cRange.setChecked(Alarm.volumeRange);
        oAlarmRestart.setVisibility(Alarm.alarm && Alarm.alarmSnooze);
        oAlarmPause.setVisibility(Alarm.alarm && Alarm.alarmRepeat > 1);
        oVibraPause.setVisibility(Alarm.voice || Alarm.melody || Alarm.vibraHours || Alarm.vibraNumber > 1);
        oMelodyPause.setVisibility(Alarm.voice || Alarm.melodyHours || Alarm.melodyNumber > 1);
        oRangeCheck.setVisibility(!Alarm.volumeSystem);
        // The range rows apply only to a custom volume, so system volume hides them even when
        // range is checked.
        oRange.setVisibility(Alarm.volumeRange && !Alarm.volumeSystem);
    }

    private void saveRate() {
        int i = appLoad();
        // Counts 1 to 6 jump to 7 once the app has gone this long without an update. Either way
        // the count then stops rising at 8.
        if (i > 0 && i < 7) {
            try {
                long published = App.This.getPackageManager().getPackageInfo(App.This.getPackageName(), 0).lastUpdateTime;
                // more than five days since the last update
                if ((System.currentTimeMillis() - published) > 432000000) {
                    i = 7;
                }
            } catch (Throwable ignored) {
            }
        }
        if (i < 8) {
            i++;
            appSave(i);
        }
    }

    private void saveTexts() {
        eName.setText(Alarm.name);
        eName.clearFocus();
        // Only hour and minute are set. The date part of mCalendar is whatever it last held, and
        // only the time is formatted.
        mCalendar.set(Calendar.HOUR_OF_DAY, Alarm.startHour);
        mCalendar.set(Calendar.MINUTE, Alarm.startMin);
        // The format is built here and reused for the stop time and both volume times below, so it
        // must come before them.
        mFormat = new SimpleDateFormat(Alarm.voiceAmPm ? "h:mm a" : "HH:mm");
        tStart.setText(mFormat.format(mCalendar.getTime()));
        mCalendar.set(Calendar.HOUR_OF_DAY, Alarm.stopHour);
        mCalendar.set(Calendar.MINUTE, Alarm.stopMin);
        tStop.setText(mFormat.format(mCalendar.getTime()));
        tInterval.setText(Alarm.interval + " " + App.String(R.string.alarm_minutes));
        mBuilder.setLength(0);
        // Indices follow the Calendar day constants (SUNDAY = 1, MONDAY = 2 … SATURDAY = 7). The
        // list runs Monday to Saturday, then Sunday last.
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
        // Each entry adds ", ", so the last two characters are cut. With no days selected the text
        // is empty.
        tDays.setText(mString.length() == 0 ? "" : mString.substring(0, mString.length() - 2));
        mBuilder.setLength(0);
        // Without this flag an empty builder would reach substring(0, -2) and throw.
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
        tVibraNumber.setText(Alarm.vibraHours ? App.String(R.string.alarm_hours).toLowerCase() : Alarm.vibraNumber + " " + App.String(R.string.alarm_repeat));
        tVibraPause.setText(Alarm.vibraPause + " " + App.String(R.string.alarm_millesec));
        tMelodyBefore.setText(App.String(Alarm.melodyBefore ? R.string.alarm_before : R.string.alarm_after));
        tMelodyName.setText(Alarm.melodyName);
        String[] hour = new String[]{Alarm.hour0, Alarm.hour1, Alarm.hour2, Alarm.hour3, Alarm.hour4, Alarm.hour5, Alarm.hour6, Alarm.hour7, Alarm.hour8, Alarm.hour9, Alarm.hour10, Alarm.hour11, Alarm.hour12, Alarm.hour13, Alarm.hour14, Alarm.hour15, Alarm.hour16, Alarm.hour17, Alarm.hour18, Alarm.hour19, Alarm.hour20, Alarm.hour21, Alarm.hour22, Alarm.hour23};
        boolean enabled = false;
        // "Every hour" melody reads as enabled when any of the 24 hour slots holds a non-empty
        // string.
        for (String t : hour) {
            if (t.length() != 0) {
                enabled = true;
                break;
            }
        }
        tMelodyEvery.setText(App.String(enabled ? R.string.alarm_enabled : R.string.alarm_disabled));
        tMelodyNumber.setText(Alarm.melodyHours ? App.String(R.string.alarm_hours).toLowerCase() : Alarm.melodyNumber + " " + App.String(R.string.alarm_repeat));
        tMelodyPause.setText(Alarm.melodyPause + " " + App.String(R.string.alarm_millesec));
        tVoiceName.setText(Alarm.voiceName.length() == 0 ? App.String(R.string.alarm_disabled) : Alarm.voiceName);
        tVoiceFormat.setText(App.String(Alarm.voiceAmPm ? R.string.alarm_12hours : R.string.alarm_24hours));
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
        // "\r\n" is also two characters, so the same trim of two removes the last line break.
        if (Alarm.ignoreSilent)
            mBuilder = mBuilder.append(App.String(R.string.alarm_silent)).append("\r\n");
        if (Alarm.ignoreMedia)
            mBuilder = mBuilder.append(App.String(R.string.alarm_media)).append("\r\n");
        mString = mBuilder.toString();
        tIgnore.setText(mString.length() == 0 ? App.String(R.string.alarm_disabled) : mString.substring(0, mString.length() - 2));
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
        int max = ((AudioManager) Objects.requireNonNull(App.This.getSystemService(AUDIO_SERVICE))).getStreamMaxVolume(Alarm.volumeChannel);
        // Integer percent rounded down, for example level 7 of max 15 gives 700 / 15 = 46%. A max
        // of 0 shows the system label instead of dividing by zero.
        tVolume.setText(Alarm.volumeSystem || (max == 0) ? App.String(R.string.alarm_system).toLowerCase() : ((Alarm.volumeLevel * 100) / max) + "%");
        mCalendar.set(Calendar.HOUR_OF_DAY, Alarm.volumeStartHour);
        mCalendar.set(Calendar.MINUTE, Alarm.volumeStartMin);
        tVolumeStart.setText(mFormat.format(mCalendar.getTime()));
        mCalendar.set(Calendar.HOUR_OF_DAY, Alarm.volumeStopHour);
        mCalendar.set(Calendar.MINUTE, Alarm.volumeStopMin);
        tVolumeStop.setText(mFormat.format(mCalendar.getTime()));
    }

    @Override
    public void onBackPressed() {
        // When mainBack() returns true the press is consumed and the activity stays open.
        if (mainBack()) return;
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton p1, final boolean p2) {
        final int id = p1.getId();
        // The change is applied 100 ms later, on the box's own view, so the pause flag is read at
        // run time rather than at the click.
        p1.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (id) {
                    case R.id.check_alarm:
                        try {
                            Alarm.alarm = p2;
                            oStop.setVisibility(!Alarm.alarm);
                            oAlarm.setVisibility(Alarm.alarm);
                            oAlarmRestart.setVisibility(Alarm.alarm && Alarm.alarmSnooze);
                            oAlarmPause.setVisibility(Alarm.alarm && Alarm.alarmRepeat > 1);
                        } catch (Throwable ignored) {
                        }
                        break;
                    case R.id.check_vibra:
                        Alarm.vibra = p2;
                        oVibra.setVisibility(Alarm.vibra);
                        break;
                    case R.id.check_melody:
                        Alarm.melody = p2;
                        oMelody.setVisibility(Alarm.melody);
                        oVibraBefore.setVisibility(Alarm.voice || Alarm.melody);
                        oVibraPause.setVisibility(Alarm.voice || Alarm.melody || Alarm.vibraHours || Alarm.vibraNumber > 1);
                        oMelodyPause.setVisibility(Alarm.voice || Alarm.melodyHours || Alarm.melodyNumber > 1);
                        oVolume.setVisibility(Alarm.voice || Alarm.melody);
                        break;
                    case R.id.check_voice:
                        Alarm.voice = p2;
                        oVoice.setVisibility(Alarm.voice);
                        oMelodyBefore.setVisibility(Alarm.voice);
                        oVibraBefore.setVisibility(Alarm.voice || Alarm.melody);
                        oVibraPause.setVisibility(Alarm.voice || Alarm.melody || Alarm.vibraHours || Alarm.vibraNumber > 1);
                        oMelodyPause.setVisibility(Alarm.voice || Alarm.melodyHours || Alarm.melodyNumber > 1);
                        oVolume.setVisibility(Alarm.voice || Alarm.melody);
                        break;
                    case R.id.check_range:
                        Alarm.volumeRange = p2;
                        oRange.setVisibility(Alarm.volumeRange);
                        // Only a user check scrolls to the bottom, so the newly shown range rows
                        // come into view. A fill from saveChecks does not.
                        if (!Visibility.getPause() && p2)
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mScroll.fullScroll(View.FOCUS_DOWN);
                                }
                            }, 20L);
                        break;
                }
                // Marks the draft as edited only once and only outside the pause, so the options
                // menu is rebuilt on the first real change.
                if (!Visibility.getPause() && !Alarm.changed) {
                    Alarm.changed = true;
                    invalidateOptionsMenu();
                }
            }
        }, 100L);
    }

    private void sendFirst() {
        // Runs only on the first launch. The stored timestamp marks it as done, and commit()
        // writes it synchronously before seeding.
        if (mShared.getLong("MAIN_EVERY", 0) == 0) {
            mEditor.putLong("MAIN_EVERY", System.currentTimeMillis()).commit();
            Alarmd.Load();
            // Two starter alarms are added only when the store is empty. Each one is inserted into
            // both Alarms and Alarmd.
            if (Alarms.Size() == 0) {
                Alarm alarm;
                alarm = new Alarm();
                alarm.stopHour = 21;
                Alarms.Insert(alarm);
                Alarmd.Insert(alarm);
                // Second sample: alarm mode on, but left disabled, and not set for Saturday or
                // Sunday.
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

    private void sendMail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.fromParts("mailto", App.String(R.string.app_mail), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, App.String(R.string.app_name) + " " + App.Version() + " Feedback");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starting the activity can throw when no app handles mailto, and the failure is
        // swallowed.
        try {
            startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    private void showItem() {
        // The editor view is built only when the scroll is empty. showList empties it, so each
        // open after closing rebuilds it.
        if (mScroll.getChildCount() == 0) {
            mScroll.addView(createItem());
            // The pause flag is set before the fill, so the queued check callbacks do not mark the
            // alarm as changed.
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
        // The switch from list to editor happens 200 ms later, after the queued 100 ms check
        // callbacks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.setVisibility(View.GONE);
                mScroll.setVisibility(View.VISIBLE);
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeAsUpIndicator(R.drawable.ic_close);
                mActionBar.setTitle("");
                invalidateOptionsMenu();
            }
        }, 200L);
    }

    private void showList() {
        ((InputMethodManager) Objects.requireNonNull(App.This.getSystemService(INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(mScroll.getWindowToken(), 0);
        mScroll.setVisibility(View.GONE);
        mScroll.removeAllViews();
        mList.setVisibility(View.VISIBLE);
        mAdapter.notifyDataSetChanged();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeAsUpIndicator(null);
        mActionBar.setTitle(R.string.app_name);
        // This call overrides the title set on the line above.
        mActionBar.setTitle(App.ProCheck() ? R.string.app_pro : R.string.app_name);
        // Dropping the draft discards unsaved edits. The menu and list are refreshed only when an
        // editor was open.
        if (Alarm != null) {
            Alarm = null;
            invalidateOptionsMenu();
            mAdapter.notifyDataSetChanged();
        }
    }

    public void getNotificationPermission() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the request. 1337 is the request code returned with the result.
            if (Build.VERSION.SDK_INT > 32) {
                requestPermission("android.permission.POST_NOTIFICATIONS", 1337);
            }
        } catch (Exception ignored) {
        }
    }
}
