/*
 * Runs one alarm announcement on its own thread. It reads the current time, decides from the mode
 * and the alarm's settings whether to vibrate, play a melody and announce the time, and does so,
 * repeating the whole pass when snoozing. The time is either spoken by the TextToSpeech engine
 * with per-language phrasing or played as recorded samples through MediaPlayer. The static Active
 * points at the newest run, and starting a run sets the previous one's Passed. Every sleep, sound,
 * tell and vibrate checks Passed, so an older run winds down quickly. notify posts the alarm
 * notification, whose dismiss action reaches CancelNotification, which stops Active the same way.
 */
package calbero.beep.pro.data;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import calbero.beep.pro.App;
import calbero.beep.pro.Main;
import calbero.beep.pro.Note;
import calbero.beep.pro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class Play extends Thread implements AudioManager.OnAudioFocusChangeListener {
    /**
     * The most recently started Play. run() replaces it after stopping the previous one, and
     * notify and CancelNotification read it, so it must be set before either is used.
     */
    public static Play Active;
    /**
     * Set in run(): true only for mode ALARM. When true, the whole vibrate/melody/voice pass
     * repeats Alarm.alarmRepeat times instead of once.
     */
    public boolean Snooze;
    /**
     * Stop flag shared with other threads. It is set at the end of run(), by a newer Play, or by
     * the dismiss receiver, and every wait and playback step checks it so the run ends early.
     */
    public boolean Passed;
    public Alarm Alarm;
    /**
     * Playback speed applied in sound() on API 23 and later when App.PlaySpeed() is on; 1 means
     * normal speed.
     */
    public float speed = 1;
    /**
     * Filled in run() before any playback: mHour is 0..23, mHour12 is 1..12 and mMin is 0..59.
     */
    private int mHour;
    private int mHour12;
    private int mMin;
    /**
     * Mode given to the constructor. run() rewrites ALARM and CHECK to ALL before the feature
     * checks read it.
     */
    private int mMode;
    private int mModeNotify;
    /**
     * Static, so one engine is shared by every Play and kept between runs. It is built lazily in
     * speech() and set to null after a failure so a later call can build a new one.
     */
    private static TextToSpeech Speech;
    /**
     * Parameters for speak(): the output stream and an utterance id. speech() clears and refills
     * them on each call.
     */
    private HashMap<String, String> mParams = new HashMap<>();

    /**
     * Language flags that choose the phrasing in getHour, getMin and getWord. speech() clears them
     * all and then sets at most one, because the language codes it tests are distinct.
     */
    private boolean mRus;
    private boolean mEng;
    private boolean mUkraine;
    private boolean mHungary;
    private boolean mGerman;
    private boolean mSpain;
    private boolean mPortug;

    private TelephonyManager mTelephony;
    private Vibrator mVibrator;
    private AudioManager mAudio;
    private PowerManager.WakeLock mWakelock;

    /**
     * Status shared with engine callbacks: 10 means still waiting. Otherwise it holds the init
     * status, or SUCCESS once an utterance ends or fails.
     */
    private int mStatus;

    /**
     * Only stores the alarm and mode; nothing plays until the thread is started.
     */
    public Play(Alarm alarm, int mode) {
        Alarm = alarm;
        mMode = mode;
    }

    private void abandonAudioFocus() {
        mAudio.abandonAudioFocus(this);
    }

    /**
     * Builds the spoken hour phrase for the language chosen in speech(). Russian and Ukrainian
     * index 24-entry tables, so i must be 0..23. English picks a singular or plural form: 1 gives
     * "1 hour", 7 gives "7 hours". A language without a rule gets the bare number.
     */
    private String getHour(int i) {
        if (mRus)
            return ru_hours[i];
        if (mEng) {
            if (i == 0)
                return "zero hours";
            if (i == 1)
                return "1 hour";
            return i + " hours";
        }
        if (mHungary)
            return i + " óra";
        if (mGerman)
            return i + " stunden ";
        if (mSpain || mPortug)
            return i + " horas";
        if (mUkraine)
            return uk_hours[i];
        return i + "";
    }

    /**
     * Same scheme as getHour for minutes. The Russian and Ukrainian tables have 60 entries, so i
     * must be 0..59, which mMin always is.
     */
    private String getMin(int i) {
        if (mRus)
            return ru_mins[i];
        if (mEng) {
            if (i == 0)
                return "zero minutes";
            if (i == 1)
                return "1 minute";
            return i + " minutes";
        }
        if (mUkraine)
            return uk_mins[i];
        if (mHungary)
            return i + " perc";
        if (mGerman)
            return i + " minuten";
        if (mSpain || mPortug)
            return i + " minutos";
        return i + "";
    }

    /**
     * Index 0 is the word for "now" and index 1 the word for "exactly". Languages without a table
     * get an empty string, which tell() still queues.
     */
    private String getWord(int i) {
        if (mRus)
            return ru_words[i];
        if (mEng)
            return en_words[i];
        if (mUkraine)
            return uk_words[i];
        return "";
    }

    /**
     * Plays the melody Alarm.melodyData, or on the exact hour the melody set for that hour, a
     * number of times with Alarm.melodyPause after each play, the last one included.
     */
    private void melody() {
        Log.i("---", "Alarm Play: " + mModeNotify);

        // Only mode ALARM sets mModeNotify to 761, so only snooze runs post notification 2004 from
        // here.
        if (mModeNotify == 761 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The title inside notify comes from Active.Alarm.name; run() has already assigned
            // Active before melody() is reached.
            notify(App.This, 2004);
        }

        String name = "";

        // Indexed by the 24-hour mHour, so at 19:00 the entry hour19 is used.
        String[] delays = new String[]{
                Alarm.hour0, Alarm.hour1, Alarm.hour2,
                Alarm.hour3, Alarm.hour4, Alarm.hour5, Alarm.hour6,
                Alarm.hour7, Alarm.hour8, Alarm.hour9, Alarm.hour10,
                Alarm.hour11, Alarm.hour12, Alarm.hour13, Alarm.hour14,
                Alarm.hour15, Alarm.hour16, Alarm.hour17, Alarm.hour18,
                Alarm.hour19, Alarm.hour20, Alarm.hour21, Alarm.hour22,
                Alarm.hour23};
        if (mMin == 0)
            for (int i = 0; i < 24; i++)
                if (mHour == i) {
                    name = delays[i];
                    break;
                }
        // A non-zero minute, or an empty per-hour entry, falls back to the alarm's main melody.
        // Example: at 07:00 with hour7 empty, melodyData plays.
        if (name.length() == 0)
            name = Alarm.melodyData;

        // Example: with melodyHours on at 15:20, mHour12 is 3, so the melody plays three times.
        int n = 1;
        // Mode MELODY plays once. Otherwise the count is the 12-hour value (1..12) or the fixed
        // melodyNumber.
        if (mMode != App.MELODY)
            n = Alarm.melodyHours ? mHour12 : Alarm.melodyNumber;

        // Each sound() blocks until the sample ends. After Passed, both sound() and sleep() return
        // at once, so the remaining iterations cost nothing.
        for (int i = 0; i < n; i++) {
            sound(name, 0);
            sleep(Alarm.melodyPause);
        }
    }

    /**
     * Posts notification id with the current time, shown on the 12-hour or 24-hour clock per the
     * default locale. Id 2003 uses the "say now" texts; any other id uses the alarm texts. The
     * dismiss button broadcasts to CancelNotification and tapping the body opens Main. A partial
     * wake lock is held while posting.
     */
    public static void notify(Context context, int id) {
        Calendar cal = Calendar.getInstance();
        String pattern = "h:mm a";
        // When the locale's default pattern has no 12-hour field, the 24-hour form is used.
        // Example: 15:05 shows as "3:05 PM" in one case and "15:05" in the other.
        if (!new SimpleDateFormat().toLocalizedPattern().contains("h"))
            pattern = "HH:mm";
        SimpleDateFormat df = new SimpleDateFormat(pattern);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PowerManager.WakeLock wakelock = ((PowerManager) context.getSystemService(
                Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, context.getString(R.string.alarm_notification_channel_id));
        // The 30000 ms timeout frees the lock by itself if posting throws before the release at
        // the end.
        wakelock.acquire(30000);

        // The importance is used only for the channel, which exists only from API 26.
        int importance = NotificationManager.IMPORTANCE_NONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel carries no sound and no vibration, and it is shown on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(context.getString(R.string.alarm_notification_channel_id), context.getString(R.string.app_name), importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setSound(null, null);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            nm.createNotificationChannel(mChannel);
        }

        // Create dismiss intent and attach
        Intent dismissIntent = new Intent(context, CancelNotification.class);
        Bundle extras = new Bundle();
        // The id travels with the broadcast so the receiver cancels the matching notification.
        extras.putInt("notification_id", id);
        dismissIntent.putExtras(extras);
        // FLAG_IMMUTABLE exists from API 23. Below that, 0 leaves the other flags unchanged.
        int FLAG_IMMUTABLE = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            FLAG_IMMUTABLE = PendingIntent.FLAG_IMMUTABLE;

        // Using id as the request code keeps separate PendingIntents for ids 2003 and 2004.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, id, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);

        // Main Intent.
        PendingIntent piNotes = PendingIntent.getActivity(context, 0, new Intent(context, Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), FLAG_IMMUTABLE);

        String str_Dismis = context.getString(R.string.alarm_dismiss) + " " + context.getString(R.string.alarm_alarm);
        if (id == 2003)
            str_Dismis = context.getString(R.string.alarm_dismiss);

        String str_Content = context.getString(R.string.alarm_alarm) + " " + df.format(cal.getTime());
        if (id == 2003)
            str_Content = context.getString(R.string.alarm_saynow) + " " + df.format(cal.getTime());

        NotificationCompat.Action okAction = new NotificationCompat.Action.Builder(R.drawable.ic_close, str_Dismis, dismissPendingIntent).build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.alarm_notification_channel_id));

        builder.setContentTitle(Active.Alarm.name).
                setContentText(str_Content).
                setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon)).
                setSmallIcon(R.drawable.ic_alarm).
                setOnlyAlertOnce(false).
                addAction(okAction).
                setTicker(App.String(R.string.alarm_chnotice)).
                setWhen(System.currentTimeMillis()).
                setContentIntent(piNotes).
                setDefaults(Notification.DEFAULT_SOUND).
                setPriority(NotificationCompat.PRIORITY_HIGH).
                setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(App.This.getString(R.string.alarm_notification_channel_id));
        // Posting again with the same id replaces the earlier notification of that id.
        nm.notify(id, builder.build());

        wakelock.release();
    }

    /**
     * Asks for transient focus on the music stream. The result is not checked; later changes
     * arrive in onAudioFocusChange.
     */
    private void requestAudioFocus() {
        mAudio.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * A wait that is skipped once Passed is set, so the pauses left in a stopped run take no time.
     */
    private void sleep(int ms) {
        if (!Passed)
            App.Sleep(ms);
    }

    /**
     * Resolves uri to a data source and plays it to the end, blocking this thread. Built-in names
     * come from this app's raw resources. Content URIs and App.EXTERNAL paths are opened directly.
     * With mode 1 the sample is fetched from a server. Any other name is a voice sample. Every
     * failure is caught and only skips this sound.
     */
    private void sound(String uri, int mode) {
        if (Passed)
            return;
        MediaPlayer player = new MediaPlayer();
        // Names of the bundled melodies. Each one is looked up in R.raw by reflection below, so
        // each entry needs a raw resource of the same name.
        ArrayList<String> UriList = new ArrayList<>();

        UriList.add("beep");
        UriList.add("beep2");
        UriList.add("start");
        UriList.add("kuku");
        UriList.add("icq");
        UriList.add("siren");
        UriList.add("oldclock");
        UriList.add("robot");
        UriList.add("chix");
        UriList.add("cool");
        UriList.add("sklyanki");
        UriList.add("gutar");
        UriList.add("bell");
        UriList.add("bell1");
        UriList.add("bell2");
        UriList.add("bell3");
        UriList.add("bell4");
        UriList.add("bell5");
        UriList.add("bell6");
        UriList.add("bell7");
        UriList.add("bell8");
        UriList.add("bell9");
        UriList.add("bell10");
        UriList.add("bell11");
        UriList.add("bell12");
        UriList.add("bell13");
        UriList.add("bell14");
        UriList.add("bell15");
        UriList.add("mayak");
        UriList.add("mayak2");
        UriList.add("ussr2");
        UriList.add("news1");
        UriList.add("news2");
        UriList.add("ussr3");
        UriList.add("ussr4");
        UriList.add("ussr5");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            try {
                // Alarm.volumeChannel is a legacy stream type; if building the attributes throws,
                // the old stream-type call is used instead.
                player.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(Alarm.volumeChannel).build());
            } catch (Throwable e) {
                player.setAudioStreamType(Alarm.volumeChannel);
            }
        else
            player.setAudioStreamType(Alarm.volumeChannel);

        AssetFileDescriptor afd = null;
        try {
            player.setWakeMode(App.This, PowerManager.PARTIAL_WAKE_LOCK);

            // The empty branch sends built-in names and mode 1 requests past this chain. Example:
            // "bell" is set up from R.raw further down, and "h_7" with mode 1 goes to the server.
            if (mode != 0 || UriList.contains(uri)) ;
            else if (uri.startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString())
                    || uri.startsWith(App.EXTERNAL)) {
                // From API 24 a path carrying the App.EXTERNAL prefix has the prefix removed and
                // becomes a file Uri, and content URIs are parsed. Earlier versions pass the path
                // with the prefix removed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (uri.startsWith(App.EXTERNAL))
                        player.setDataSource(App.This, Uri.fromFile(new File(uri.replace(App.EXTERNAL, ""))));
                    else
                        player.setDataSource(App.This, Uri.parse(uri));
                } else
                    player.setDataSource(uri.replace(App.EXTERNAL, ""));
            } else {
                // For these voice settings the sample comes from this app's raw resources. Any
                // other value loads it from the raw resources of package "calbero.beep." plus
                // voiceData.
                if (Alarm.voiceData.compareTo(App.NONE) == 0 || Alarm.voiceData.compareTo(App.ANDROID) == 0 || Alarm.voiceData.compareTo("en_pro") == 0) {
                    // Reflection maps the name to its id, e.g. "h_7" to R.raw.h_7. A name with no
                    // such field throws, and the catch at the end leaves that sample silent.
                    afd = App.This.getResources().openRawResourceFd(R.raw.class.getField(uri).getInt(null));
                } else {
                    // The sample package name is App.DIMON joined with voiceData. If that package
                    // is not installed this throws, and the sample is skipped.
                    Resources r = App.This.getPackageManager().getResourcesForApplication(App.DIMON + Alarm.voiceData);
                    // getIdentifier returns 0 for an unknown name, and openRawResourceFd then
                    // throws, so the sample is skipped.
                    int id = r.getIdentifier(uri, "raw", App.DIMON + Alarm.voiceData);
                    afd = r.openRawResourceFd(id);
                }

                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            }

            if (UriList.contains(uri)) {
                Log.i("---", Alarm.voiceData + "===== !!!! " + uri + " ||| " + R.raw.class.getField(uri));

                afd = App.This.getResources().openRawResourceFd(R.raw.class.getField(uri).getInt(null));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            }

            // Mode 1 plays the voice sample from the server
            if (mode == 1)
                try {
                    // Two server paths are chosen by API level, with API 20 as the cut-off. A
                    // failed setDataSource is swallowed; prepare() then fails and the outer catch
                    // skips the sound.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
                        player.setDataSource(App.This, Uri.parse("http://voices-a.example/voicescheck/" + Alarm.voiceData + "/raw/" + uri + ".mp3"));
                    else
                        player.setDataSource(App.This, Uri.parse("http://voices-b.example/apps/voicescheck/" + Alarm.voiceData + "/raw/" + uri + ".mp3"));
                } catch (Throwable e) {
                }

            // speed is a field that voice() sets to 1.4 for the hour and minute samples only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.PlaySpeed()) {
                PlaybackParams params = player.getPlaybackParams();
                params.setSpeed(speed);
                player.setPlaybackParams(params);
            }
            if (App.PlayFocus())
                try {
                    requestAudioFocus();
                    Log.i("---", "requestAudioFocus");
                } catch (Throwable e) {
                }

            // prepare() is synchronous, so with a server source this thread blocks until the data
            // is ready or loading fails.
            player.prepare();
            player.start();

            // Polls every 25 ms for at most 2200 checks, about 55 seconds, so a longer sound is
            // cut off at that point.
            for (int i = 0; i < 2200; i++) {
                if (!player.isPlaying())
                    break;
                if (Passed)
                    break;
                sleep(25);
            }
            // Normal teardown. Focus is given back only when App.PlayFocus() is on, which is the
            // same setting that requested it.
            player.stop();
            player.reset();
            player.release();
            if (App.PlayFocus())
                abandonAudioFocus();

            if (afd != null)
                afd.close();
        } catch (Throwable e) {
            // A sound that fails still lets go of its player, its file and the audio focus.
            player.release();
            if (App.PlayFocus())
                abandonAudioFocus();
            try {
                if (afd != null)
                    afd.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Returns true when the time should be spoken by the engine, which happens only when voiceData
     * equals App.ANDROID. The engine is built once and shared, and init is awaited for up to 1000
     * × 25 ms = 25 s. A locale is then picked and the language flags are set. A false result makes
     * voice() play recorded samples instead.
     */
    private boolean speech() {
        boolean result = Alarm.voiceData.compareTo(App.ANDROID) == 0;
        if (result && (Speech == null)) {
            try {
                // 10 marks that initialization has not reported yet
                mStatus = 10;
                // The init callback arrives on another thread and writes mStatus, which the loop
                // below polls.
                Speech = new TextToSpeech(App.This, status -> mStatus = status);
                for (int i = 0; i < 1000; i++) {
                    if (mStatus != 10)
                        break;
                    if (Passed)
                        break;
                    sleep(25);
                }
                // If Passed ends the wait while mStatus is still 10, the result is false and the
                // engine is shut down.
                result = mStatus == TextToSpeech.SUCCESS;
                // An engine that failed or did not answer in time is let go, so the next speech()
                // call builds a new one.
                if (!result) {
                    Speech.shutdown();
                    Speech = null;
                }
            } catch (Throwable e) {
                Speech = null;
            }
        }
        // When an engine is left from an earlier run, init is skipped and only the language is
        // chosen again.
        if (result && (Speech != null)) {
            mParams.clear();
            mRus = mEng = mUkraine = mHungary = mGerman = mSpain = mPortug = false;
            result = false;
            for (Locale locale : Locale.getAvailableLocales()) try {
                // Matches Alarm.androidName against each locale's display name in the default
                // locale, ignoring case, and accepts only full language-and-country support. A
                // language-only match is passed over.
                if ((Alarm.androidName.compareToIgnoreCase(locale.getDisplayName()) == 0) &&
                        (Speech.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE)) {
                    mParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(Alarm.volumeChannel));
                    mParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");
                    Speech.setLanguage(locale);
                    String l = locale.getLanguage().toLowerCase();
                    mRus = l.startsWith("ru");
                    mEng = l.startsWith("en");
                    mUkraine = l.startsWith("uk");
                    mHungary = l.startsWith("hu");
                    mSpain = l.startsWith("es");
                    mPortug = l.startsWith("pt");
                    mGerman = l.startsWith("de");
                    result = true;
                    break;
                }
            } catch (Throwable e) {
            }
            // Fallback to English phrasing. setLanguage is called only from API 21, the level
            // where Locale.forLanguageTag exists; on older versions only the flags change.
            if (!result) try {
                mParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(Alarm.volumeChannel));
                mParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    Speech.setLanguage(Locale.forLanguageTag("en"));
                mRus = false;
                mEng = true;
                result = true;
            } catch (Throwable e) {
            }
        }
        return result;
    }

    /**
     * Queues str, then waits until the listener reports the utterance done or failed, for up to 25
     * s or until Passed. stop() then cuts off anything still playing. Any error drops the shared
     * engine so the next speech() builds a new one.
     */
    private void tell(String str) {
        if (Passed)
            return;
        if (Speech != null) try {
            // Reset to the waiting value before speaking so the loop waits for this utterance and
            // not an earlier one.
            mStatus = 10;
            Speech.speak(str, TextToSpeech.QUEUE_ADD, mParams);
            Speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    mStatus = TextToSpeech.SUCCESS;
                }

                @Override
                public void onError(String utteranceId) {
                    // An error also ends the wait, so a failed phrase does not hold the thread for
                    // the full timeout.
                    mStatus = TextToSpeech.SUCCESS;
                }
            });
            for (int i = 0; i < 1000; i++) {
                if (mStatus != 10)
                    break;
                if (Passed)
                    break;
                sleep(25);
            }
            Speech.stop();
        } catch (Throwable e) {
            Speech = null;
        }
    }

    /**
     * Vibrates once per 12-hour value when vibraHours is on, otherwise vibraNumber times, with
     * vibraPause after each pulse. Example: at 00:40, mHour12 is 12, giving twelve pulses.
     */
    private void vibra() {
        int n = 1;
        if (Alarm.vibraHours)
            n = mHour12;
        else
            n = Alarm.vibraNumber;

        for (int i = 0; i < n; i++) {
            vibrate(Alarm.vibraDuration);
            sleep(Alarm.vibraPause);
        }
    }

    /**
     * Vibrator.vibrate returns at once, so the thread sleeps for the pulse length itself. That
     * keeps the following pause from starting while the motor still runs.
     */
    private void vibrate(int time) {
        if (!Passed) {
            try {
                mVibrator.vibrate(time);
            } catch (Throwable e) {
            }
            // App.Sleep is used here, not sleep(), so a pulse already begun is waited out even if
            // Passed is set meanwhile.
            App.Sleep(time);
        }
    }

    /**
     * Announces, in order: the alarm name (only with the speech engine), "now", "exactly" before,
     * the hour, the minute and "exactly" after, each followed by voicePause. Without the engine it
     * plays the samples "now", "rov", "h_<hour>" and "m_<min>". Only the hour and minute samples
     * receive mode.
     */
    private void voice(int mode) {
        boolean speech = speech();

        // With voiceExactly on, the "exactly" words are said only at minute 0; with it off they
        // are always allowed. Example: voiceExactly on at 10:15 skips them.
        boolean exactly = Alarm.voiceExactly && (mMin == 0);
        if (!Alarm.voiceExactly)
            exactly = true;

        if (speech && Alarm.sayName) {
            tell(Alarm.name);
            sleep(Alarm.voicePause);
        }
        if (Alarm.voiceNow) {
            if (speech)
                tell(getWord(0));
            else
                sound("now", 0);
            sleep(Alarm.voicePause);
        }

        if (Alarm.voiceExBefore && exactly) {
            if (speech)
                tell(getWord(1));
            else
                sound("rov", 0);
            sleep(Alarm.voicePause);
        }

        if (Alarm.voiceHour) {
            // With voiceAmPm on, the 12-hour value is said. mHour keeps the 24-hour value, which
            // melody() uses to pick the hour's melody.
            int hour = Alarm.voiceAmPm ? mHour12 : mHour;
            if (speech)
                tell(getHour(hour));
            else {
                speed = 1.4f;
                sound("h_" + hour, mode);
                speed = 1;
            }

            sleep(Alarm.voicePause);
        }

        if (Alarm.voiceMin) {
            if (speech)
                tell(getMin(mMin));
            else {
                speed = 1.4f;
                sound("m_" + mMin, mode);
                speed = 1;
            }

            sleep(Alarm.voicePause);
        }

        if (Alarm.voiceExAfter && exactly) {
            if (speech)
                tell(getWord(1));
            else
                sound("rov", 0);
            sleep(Alarm.voicePause);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only logs focus events; playback is not paused or ducked when focus is lost.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            Log.i("---", "Audio focus granted.");
        } else if (focusChange == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.i("---", "Audio focus failed.");
        }
    }

    /**
     * Claims Active, works out the hour forms and what to play, and checks the call state, ringer
     * mode and music. It may override the stream volume, runs the passes, then restores the volume
     * and ringer and frees the wake lock. Passed is set at the very end either way.
     */
    public void run() {
        // The lock obtained here is handed back to App.WakeLock at the end of run, even when
        // nothing plays.
        mWakelock = App.WakeLock(toString());
        if (mMode == App.ALARM)
            mModeNotify = 761;
        // Stops the previous run through its Passed flag; it ends at its next check.
        if (Active != null)
            Active.Passed = true;
        Active = this;
        Passed = false;

        // Modes ALARM and CHECK open Note, and only ALARM turns on Snooze repeats. mMode is then ALL,
        // so the feature checks below treat it like a normal alarm.
        if (mMode == App.ALARM || mMode == App.CHECK) {
            if (mMode == App.ALARM)
                Snooze = true;
            else
                Snooze = false;
            mMode = App.ALL;
            App.This.getApplicationContext().startActivity(new Intent(App.This.getApplicationContext(), Note.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        // mMode can no longer be ALARM here, because it was replaced with ALL above. So notification
        // 2003 follows only the NotifyCheck result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            if (App.NotifyCheck())
                if (mMode != App.ALARM)
                    notify(App.This, 2003);

        Calendar calendar = Calendar.getInstance();
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMin = calendar.get(Calendar.MINUTE);
        // Example: 0 gives 12, 12 stays 12, and 13 gives 1.
        mHour12 = mHour > 12 ? mHour - 12 : mHour;
        mHour12 = (mHour12 == 0) ? 12 : mHour12;

        mAudio = (AudioManager) App.This.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) App.This.getSystemService(Context.VIBRATOR_SERVICE);
        mTelephony = (TelephonyManager) App.This.getSystemService(Context.TELEPHONY_SERVICE);

        // Saved so the stream volume can be put back after playback.
        int volume = mAudio.getStreamVolume(Alarm.volumeChannel);

        // timer means "override the stream volume". volumeSystem turns it off, and volumeRange
        // limits it to the configured start and stop window.
        boolean timer = true;
        if (Alarm.volumeSystem)
            timer = false;
        if (timer && Alarm.volumeRange)
            timer = App.Range(mHour, mMin, Alarm.volumeStartHour, Alarm.volumeStartMin, Alarm.volumeStopHour, Alarm.volumeStopMin);

        boolean vibra = false;
        // && binds tighter than ||. Mode VIBRA always vibrates; mode ALL vibrates only if the alarm
        // enables it. The melody and text checks below follow the same pattern.
        if (mMode == App.VIBRA || mMode == App.ALL && Alarm.vibra)
            vibra = true;

        boolean melody = false;
        if (mMode == App.MELODY || mMode == App.ALL && Alarm.melody)
            melody = true;

        boolean text = false;
        if (mMode == App.VOICE || mMode == App.ALL && Alarm.voice)
            text = true;

        boolean restore = false;
        try {
            // Remembers a vibrate ringer so it can be set again after the volume is restored.
            restore = mAudio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
        } catch (Exception e) {
            restore = false;
        }

        boolean notSilent = true;
        try {
            notSilent = mAudio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        } catch (Exception e) {
            notSilent = true;
        }

        // True when no music is playing right now.
        boolean media = !mAudio.isMusicActive();

        // A silent or vibrate ringer with ignoreSilent forces the override even against
        // volumeSystem or the window. Either way it applies only when a melody or voice will
        // sound.
        timer = timer || (!notSilent && Alarm.ignoreSilent);
        timer = timer && (melody || text);

        // True when App.PhoneCall() allows it, when the call state cannot be read without
        // permission, or when no call is active. The permission test comes first, so getCallState
        // is reached only with permission.
        boolean idle = App.PhoneCall() || ((ContextCompat.checkSelfPermission(App.This, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) || (mTelephony.getCallState() == TelephonyManager.CALL_STATE_IDLE));
        boolean call = idle;
        call = call && (notSilent || Alarm.ignoreSilent);
        // Example: music playing with ignoreMedia off leaves call false, so nothing plays; the
        // wake lock is still released and Passed set.
        call = call && (media || Alarm.ignoreMedia);

        if (call) {
            if (timer)
                try {
                    mAudio.setStreamVolume(Alarm.volumeChannel, Alarm.volumeLevel, 0);
                } catch (Exception e) {
                }

            // Example: alarmRepeat 3 with alarmPause 10 gives three passes with two 10-second
            // gaps, and no gap after the last pass.
            int n = 1;
            if (Snooze)
                n = Alarm.alarmRepeat;

            for (int i = 0; i < n; i++) {
                // The Before flags put vibration and melody ahead of the voice; otherwise they
                // follow it.
                if (vibra && Alarm.vibraBefore)
                    vibra();
                if (melody && Alarm.melodyBefore)
                    melody();
                // Mode CHECK_INET matches none of the feature flags above, so it plays only the voice,
                // passing mode 1 to sound() for the hour and minute samples.
                if (mMode == App.CHECK_INET)
                    voice(1);

                if (text)
                    voice(0);

                if (melody && !Alarm.melodyBefore)
                    melody();
                if (vibra && !Alarm.vibraBefore)
                    vibra();

                if (i < n - 1)
                    for (int d = 0; d < Alarm.alarmPause; d++)
                        sleep(1000);
            }

            // Puts back the saved volume, and a vibrate ringer, only when the volume was
            // overridden.
            if (timer) {
                try {
                    mAudio.setStreamVolume(Alarm.volumeChannel, volume, 0);
                } catch (Exception e) {
                }
                if (restore)
                    try {
                        mAudio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    } catch (Exception e) {
                    }
            }
        }
        App.WakeLock(mWakelock);
        // Marks this run finished, which the dismiss receiver and any newer Play also rely on.
        Passed = true;
    }

    /**
     * Index 0 is used for "now" and index 1 for "exactly", matching getWord.
     */
    private final static String[] en_words = {
            "Now",
            "Exactly",
    };

    private final static String[] uk_words = {
            "зараз",
            "рівно",
    };

    private final static String[] ru_words = {
            "Сейчас",
            "Ровно",
    };

    /**
     * One entry per hour 0..23, spoken as written.
     */
    private final static String[] ru_hours = {
            "0 часов",
            "1 час", "2 часа", "3 часа", "4 часа", "5 часов",
            "6 часов", "7 часов", "8 часов", "9 часов", "10 часов",
            "11 часов", "12 часов", "13 часов", "14 часов", "15 часов",
            "16 часов", "17 часов", "18 часов", "19 часов", "20 часов",
            "21 час", "22 часа", "23 часа",
    };

    /**
     * One entry per minute 0..59, spoken as written.
     */
    private final static String[] ru_mins = {
            "0 минут",
            "одна минута", "две минуты", "3 минуты", "4 минуты", "5 минут", "6 минут", "7 минут", "8 минут", "9 минут",
            "10 минут", "11 минут", "12 минут", "13 минут", "14 минут", "15 минут", "16 минут", "17 минут", "18 минут", "19 минут",
            "20 минут", "двадцать одна минута", "двадцать две минуты", "23 минуты", "24 минуты", "25 минут", "26 минут", "27 минут", "28 минут", "29 минут",
            "30 минут", "тридцать одна минута", "тридцать две минуты", "33 минуты", "34 минуты", "35 минут", "36 минут", "37 минут", "38 минут", "39 минут",
            "40 минут", "сорок одна минута", "сорок две минуты", "43 минуты", "44 минуты", "45 минут", "46 минут", "47 минут", "48 минут", "49 минут",
            "50 минут", "пятьдесят одна минута", "пятьдесят две минуты", "53 минуты", "54 минуты", "55 минут", "56 минут", "57 минут", "58 минут", "59 минут",
    };

    private final static String[] uk_hours = {
            "0 годин",
            "1 година", "2 години", "3 години", "4 години", "5 годин", "6 годин", "7 годин", "8 годин", "9 годин", "10 годин",
            "11 годин", "12 годин", "13 годин", "14 годин", "15 годин", "16 годин", "17 годин", "18 годин", "19 годин", "20 годин",
            "21 година", "22 години", "23 години",
    };

    private final static String[] uk_mins = {
            "0 хвилин",
            "одна хвилина", "две хвилини", "3 хвилини", "4 хвилини", "5 хвилин", "6 хвилин", "7 хвилин", "8 хвилин", "9 хвилин",
            "10 хвилин", "11 хвилин", "12 хвилин", "13 хвилин", "14 хвилин", "15 хвилин", "16 хвилин", "17 хвилин", "18 хвилин", "19 хвилин",
            "20 хвилин", "двадцять одна хвилина", "двадцять дві хвилини", "23 хвилини", "24 хвилини", "25 хвилин", "26 хвилин", "27 хвилин", "28 хвилин", "29 хвилин",
            "30 хвилин", "тридцять одна хвилина", "тридцять дві хвилини", "33 хвилини", "34 хвилини", "35 хвилин", "36 хвилин", "37 хвилин", "38 хвилин", "39 хвилин",
            "40 хвилин", "сорок одна хвилина", "сорок дві хвилини", "43 хвилини", "44 хвилини", "45 хвилин", "46 хвилин", "47 хвилин", "48 хвилин", "49 хвилин",
            "50 хвилин", "п'ятдесят одна хвилина", "п'ятдесят дві хвилини", "53 хвилини", "54 хвилини", "55 хвилин", "56 хвилин", "57 хвилин", "58 хвилин", "59 хвилин",
    };

    /**
     * Receives the dismiss broadcast from notify. It cancels the posted id, which is 2003 if
     * missing, tells Note about the active alarm's id and stops the active run. With no active
     * run, the exception is swallowed after the cancel.
     */
    public static class CancelNotification extends BroadcastReceiver {
        public CancelNotification() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int notificationId = intent.getIntExtra("notification_id", 2003);

            try {
                NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancel(notificationId);
                Note.notifyCancel(App.This, (int) Play.Active.Alarm.id);
                Play.Active.Passed = true;
            } catch (Throwable e) {
            }
        }
    }
}
