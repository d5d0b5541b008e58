/*
 * Drives the app's background paths under Robolectric: firing scheduled alarms through the shadow
 * AlarmManager, the boot broadcast, the home-screen widget, the foreground service's notice and
 * the named broadcast actions. Each test starts from Host.openApp, which resets the app's static
 * state and opens Main once so that its alarms are stored and scheduled. The fire helper finds the
 * AlarmManager entry whose intent action is ID_ followed by the alarm id, fires it, then idles the
 * main looper. Results that come later are polled with Host.idleUntil, which alternates 50 ms of
 * looper time with 50 ms of real sleep, until Play.Active shows the expected flag.
 */
package calbero.beep.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Alarmd;
import calbero.beep.pro.data.Alarms;
import calbero.beep.pro.data.Loop;
import calbero.beep.pro.data.Play;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What runs with no screen open: alarms firing, boot, the widget, the notice and the broadcast API. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class BackgroundTest {

    /**
     * Taken after Host.openApp has run, and used for system services and broadcasts.
     */
    private Application app;
    /**
     * Each media source the app sets on a MediaPlayer, in order, as recorded by the provider from
     * Host.recordSounds, so its size counts the sounds a play made.
     */
    private List<String> sounds;

    @Before
    public void installedAndOpenedOnce() throws Exception {
        // The reset comes first so that a play or speech engine left by the previous test cannot
        // reach this one; recordSounds then installs the provider this test uses.
        Host.openApp();
        app = RuntimeEnvironment.getApplication();
        sounds = Host.recordSounds();
    }

    /**
     * Asserting non-null first makes an alarm that was never scheduled fail here, before the
     * shadow is asked to fire it.
     */
    private void fire(long id) {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = Host.scheduled(id);
        assertNotNull(alarm);
        shadowOf(manager).fireAlarm(alarm);
        // The one-second idle lets the broadcast that the firing sends reach the app's receiver.
        Host.idle();
    }

    private NotificationManager notices() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sends an action with its target alarm named in the extra name, the form that each of the
     * four actions in otherAppsDriveAlarmsByName uses.
     */
    private void broadcast(String action, String name) {
        app.sendBroadcast(new Intent(action).putExtra("name", name));
        Host.idle();
    }

    @Test
    public void aScheduledBeepPlaysAndSchedulesTheNextTime() {
        // Read back from SQLite through Host.stored(), so its id is the one that the schedule
        // entry carries.
        Alarm beeps = Host.stored().get(0);
        // Kept so that the time scheduled after the play can be compared with the one that just
        // fired.
        long first = Host.scheduled(beeps.id).getTriggerAtMs();
        fire(beeps.id);
        assertTrue(Host.idleUntil(() -> Play.Active != null && Play.Active.Passed));
        // The count of three follows from how the first stored alarm is set up; changing that
        // setup changes the number.
        assertEquals(3, sounds.size());
        assertEquals(beeps.id, Play.Active.Alarm.id);
        assertNotNull(Host.scheduled(beeps.id));
        // The check uses >= so a next trigger equal to the first one still passes.
        assertTrue(Host.scheduled(beeps.id).getTriggerAtMs() >= first);
    }

    @Test
    public void aMelodyFileThatIsGoneStillLetsGoOfItsPlayer() {
        // Gathers the shadow of each MediaPlayer the app creates, so each one's final state can be
        // checked.
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DataSource gone = DataSource.toDataSource(app, Uri.fromFile(new File("/sdcard/Music/gone.mp3")));
        // No media info for the missing file and a 100 ms sound for any other source; this
        // replaces the recording provider from setup, so sounds is not filled in this test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(gone) ? null : new ShadowMediaPlayer.MediaInfo(100, 0));
        Alarm beeps = Host.stored().get(0);
        // A melody given as an EXTERNAL: path to the file that the provider treats as missing.
        beeps.melodyData = "EXTERNAL:///sdcard/Music/gone.mp3";
        Loop.Repeat(beeps);
        fire(beeps.id);
        assertTrue(Host.idleUntil(() -> Play.Active != null && Play.Active.Passed));
        assertEquals(3, players.size());
        // Each player, including the one for the missing file, has to end in state END, the state
        // a released player takes.
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aSpeechEngineThatFailsToStartIsBuiltAnewForTheNextBeep() {
        Alarm beeps = Host.stored().get(0);
        // A speech engine package on the alarm, so that its play builds a TextToSpeech.
        beeps.voiceData = "com.google.android.tts";
        Loop.Repeat(beeps);
        fire(beeps.id);
        assertTrue(Host.idleUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reports a failed start through the init listener that the app gave the engine; the play
        // is still expected to finish.
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(Host.idleUntil(() -> Play.Active.Passed));
        fire(beeps.id);
        // A TextToSpeech instance other than the failed one shows that the app built a new engine
        // for this play instead of reusing the old one.
        boolean rebuilt = Host.idleUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != failed);
        // Set before the assertion, so the second play is marked passed even when rebuilt is
        // false.
        Play.Active.Passed = true;
        assertTrue(rebuilt);
    }

    @Test
    public void anAlarmOpensNoteAndSnoozeRingsAgainLater() {
        // The second stored alarm, which this test arms through the list before firing.
        Alarm alarm = Host.stored().get(1);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Host.idle();
        ((ListView) main.findViewById(R.id.main_items)).getChildAt(1).findViewById(R.id.item_check_back).performClick();
        Host.idle();
        fire(alarm.id);
        // Waits for Snooze rather than Passed: the play is expected to stay open until a button on
        // Note is pressed.
        assertTrue(Host.idleUntil(() -> Play.Active != null && Play.Active.Snooze));
        // Host.opened skips earlier started screens and returns the intent that opened Note, so
        // the screen is built with the extras the app gave it.
        ActivityController<Note> screen = Robolectric.buildActivity(Note.class, Host.opened(Note.class)).setup();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.note_dismiss).getVisibility());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.note_snooze).getVisibility());

        screen.get().findViewById(R.id.note_snooze).performClick();
        // The screen is taken through pause, stop and destroy after the tap, as happens when it
        // closes.
        screen.pause().stop().destroy();
        assertTrue(Host.idleUntil(() -> Play.Active.Passed));
        // The snoozed copy is scheduled under the alarm id plus 10000, and its notice uses that
        // number as its id; the cast is needed because notice ids are ints.
        assertNotNull(Host.scheduled(alarm.id + 10000));
        assertNotNull(shadowOf(notices()).getNotification((int) alarm.id + 10000));

        // The snooze notice that Play posted: its Dismiss action cancels it.
        Notification snoozed = shadowOf(notices()).getNotification(2004);
        assertNotNull(snoozed);
        // Sends the notice's first action, as a tap on its button would.
        send(snoozed.actions[0].actionIntent);
        assertNull(shadowOf(notices()).getNotification(2004));

        // The snoozed copy rings once: nothing stays scheduled under its id.
        fire(alarm.id + 10000);
        Play.Active.Passed = true;
        assertNull(Host.scheduled(alarm.id + 10000));
    }

    /**
     * Sends a PendingIntent and idles so that whatever it targets runs; a cancelled intent becomes
     * a test failure instead of a checked exception that callers would have to declare.
     */
    private static void send(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Host.idle();
    }

    @Test
    public void tryingWithNotifyCheckPostsANoticeWhoseDismissStopsThePlay() {
        // Turned on before Main opens, so the trial play posts a notice.
        App.NotifyCheck(true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Host.idle();
        Host.openAlarm(main, 0);
        // The editor's Check menu item starts a trial play of the alarm that was opened.
        shadowOf(main).clickMenuItem(R.string.butt_check);
        assertTrue(Host.idleUntil(() -> Play.Active != null));
        // The Note screen that the app opened is built before the notice is looked up.
        Robolectric.buildActivity(Note.class, Host.opened(Note.class)).setup();
        Host.idle();
        Notification notice = shadowOf(notices()).getNotification(2003);
        assertNotNull(notice);
        // The notice's first action must both remove notice 2003 and mark the play as passed.
        send(notice.actions[0].actionIntent);
        assertNull(shadowOf(notices()).getNotification(2003));
        assertTrue(Play.Active.Passed);
    }

    @Test
    public void bootSchedulesEveryEnabledAlarmAgain() throws Exception {
        long beeps = Host.stored().get(0).id;
        // Resets the static state as a new process would have it; the alarms remain in the
        // database.
        Host.newProcess();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Every pending alarm is cancelled and the started services are forgotten, so whatever is
        // found afterwards comes from the boot broadcast alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) manager.cancel(alarm.operation);
        shadowOf(app).clearStartedServices();
        assertNull(Host.scheduled(beeps));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertNotNull(Host.scheduled(beeps));
        // getNextStartedService returns the first service started since the clear, which has to be
        // Back.
        assertEquals(Back.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void widgetShowsTheStateAndATapTogglesSleep() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Builds a widget of the Deep provider with the widget layout; its views are then read
        // through the shadow.
        int widget = shadowOf(manager).createWidget(Deep.class, R.layout.widget);
        TextView text = shadowOf(manager).getViewFor(widget).findViewById(R.id.widg_text);
        assertEquals(App.String(R.string.butt_on), text.getText().toString());

        shadowOf(manager).getViewFor(widget).findViewById(R.id.widg_icon).performClick();
        Host.idle();
        assertFalse(App.State());
        // The text view is looked up again after the tap and read from the views that getViewFor
        // returns then.
        text = shadowOf(manager).getViewFor(widget).findViewById(R.id.widg_text);
        assertEquals(App.String(R.string.butt_off), text.getText().toString());
        assertNull(Host.scheduled(Host.stored().get(0).id));
    }

    @Test
    public void foregroundNoticeShowsTheStateAndATapTogglesSleep() {
        // A start with flags 0 and start id 1, after which the service's foreground notice is
        // read.
        ServiceController<Back> back = Robolectric.buildService(Back.class).create().startCommand(0, 1);
        Notification notice = shadowOf(back.get()).getLastForegroundNotification();
        assertEquals(App.String(R.string.butt_on), notice.extras.getString(Notification.EXTRA_TITLE));

        // The notice's content intent toggles sleep; the notice is read again only after a second
        // start command, with the next start id.
        send(notice.contentIntent);
        assertFalse(App.State());
        back.startCommand(0, 2);
        notice = shadowOf(back.get()).getLastForegroundNotification();
        assertEquals(App.String(R.string.butt_off), notice.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void otherAppsDriveAlarmsByName() {
        Alarm tea = new Alarm();
        tea.name = "Tea";
        // The third alarm is put both in the live list and in the database, so it sits at index 2
        // in the stored list.
        Alarms.Insert(tea);
        Alarmd.Insert(tea);

        // Disable and enable change the stored flag and the schedule, play starts the alarm at
        // once, and remove deletes it; each one finds the alarm by name.
        broadcast("dvbeep.ACTION_DISABLE", "Tea");
        assertFalse(Host.stored().get(2).enabled);
        assertNull(Host.scheduled(tea.id));
        broadcast("dvbeep.ACTION_ENABLE", "Tea");
        assertTrue(Host.stored().get(2).enabled);
        assertNotNull(Host.scheduled(tea.id));

        broadcast("dvbeep.ACTION_PLAY", "Tea");
        assertTrue(Host.idleUntil(() -> Play.Active != null && Play.Active.Passed));
        assertEquals("Tea", Play.Active.Alarm.name);

        broadcast("dvbeep.ACTION_REMOVE", "Tea");
        // Only the two alarms that openApp began with remain.
        assertEquals(2, Host.stored().size());
        assertNull(Host.scheduled(tea.id));
    }

    @Test
    public void tellMeSpeaksTheNearestVoiceAlarm() {
        Tell tell = Robolectric.buildActivity(Tell.class).setup().get();
        // Tell finishes during setup without staying on screen; its play still runs afterwards.
        assertTrue(tell.isFinishing());
        Host.idle();
        assertTrue(Host.idleUntil(() -> Play.Active != null && Play.Active.Passed));
        assertEquals(Host.stored().get(0).id, Play.Active.Alarm.id);
        // The nearest voice alarm here is the first stored one, and its play sets two sources.
        assertEquals(2, sounds.size());
    }
}
