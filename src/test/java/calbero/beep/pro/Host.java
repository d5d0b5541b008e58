package calbero.beep.pro;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Alarmd;
import calbero.beep.pro.data.Alarms;
import calbero.beep.pro.data.Play;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's parts that a test plays: the main looper, pickers' answers and the stand-in servers. */
final class Host {

    /**
     * The app keeps its state in static fields, which outlive a test while Robolectric gives each
     * test a new data folder: this gives the next test a new process's state.
     */
    static void newProcess() throws Exception {
        Field helper = Alarmd.class.getDeclaredField("Helper");
        helper.setAccessible(true);
        helper.set(null, null);
        Alarms.Clear();
        Play.Active = null;
        Field speech = Play.class.getDeclaredField("Speech");
        speech.setAccessible(true);
        speech.set(null, null);
    }

    /** The alarms as SQLite holds them, read through Alarmd; the app's own list stays as it was. */
    static List<Alarm> stored() {
        List<Alarm> live = Alarms.Copy();
        Alarmd.Load();
        List<Alarm> stored = Alarms.Copy();
        Alarms.Clear();
        Alarms.Insert(new ArrayList<>(live));
        return stored;
    }

    /**
     * Lets Robolectric's MediaPlayer play whatever the app hands it, as a 100 ms sound, and
     * records each source that the app sets, in order.
     */
    static List<String> recordSounds() {
        List<String> sources = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        return sources;
    }

    /** Opens the app at its launcher screen with a new process's state, and lets its start-up run. */
    static Main openApp() throws Exception {
        newProcess();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    /** Taps a row of the alarm list: the editor opens with that alarm. */
    static void openAlarm(Main main, int index) {
        ListView list = main.findViewById(R.id.main_items);
        list.performItemClick(list.getChildAt(index), index, index);
        idle();
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static boolean idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The next screen of this class that the app opened; the ones opened before it are passed over. */
    static Intent opened(Class<? extends Activity> screen) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedActivity(); intent != null; intent = app.getNextStartedActivity()) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError(screen.getSimpleName() + " was not opened");
    }

    /** Answers the activity's last request for a result as Android's picker would, with OK. */
    static void answer(Activity activity, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** The alarm that AlarmManager holds for this alarm id (its broadcast ID_<id>), or null. */
    static ShadowAlarmManager.ScheduledAlarm scheduled(long id) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (("ID_" + id).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    static Intent account(String name) {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
    }

    /** The backup and licence stand-ins of stubs/server, on this machine's port 443. */
    static void startServers() throws Exception {
        stub.Servers.start(443, "target/stub-key.p12");
    }
}
