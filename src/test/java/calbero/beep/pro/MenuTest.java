/*
 * Opens Main and picks its options-menu items one at a time through Host.menu, then checks the
 * mark each pick leaves. That mark can be a stored preference, a flag in App, an AlarmManager
 * entry, a component state, or the Intent of a screen the app started. Started screens are read
 * back from Robolectric's queue by started, which skips permission requests. Where a started
 * screen must itself be inspected, as with Note or a restarted Main, it is built from that Intent
 * with Robolectric.buildActivity. Dialog contents are read through MainTest's shared helpers.
 */
package calbero.beep.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import calbero.beep.pro.data.Play;

import java.util.List;

/** Main's menus: try an alarm, the settings and the info menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MenuTest {

    private Main main;

    @Before
    public void open() throws Exception {
        main = Host.openApp();
    }

    /**
     * Items are found by the resource id passed in, a string or drawable id, which the app uses as
     * the item id.
     */
    private void menu(int id) {
        Host.menu(main, id);
    }

    /** The last screen that the app opened, leaving out the system's permission requests. */
    private static Intent started() {
        // getNextStartedActivity pops each queued Intent, so the loop drains the queue. A later
        // call sees only screens started after this one, and gets null if nothing but permission
        // requests was queued.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent last = null;
        for (Intent intent = app.getNextStartedActivity(); intent != null; intent = app.getNextStartedActivity()) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    private static String title(Intent intent) {
        // An explicit Intent yields the class name relative to the package, e.g. ".Help" for
        // calbero.beep.pro.Help; an implicit one yields its action.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
    }

    @Test
    public void tryingAnAlarmOpensNoteAndPlaysIt() {
        List<String> sounds = Host.recordSounds();
        Host.openAlarm(main, 0);
        menu(R.string.butt_check);
        // The try counts as done once Play.Active reports Passed; trying the beeps row plays three
        // sounds.
        assertTrue(Host.idleUntil(() -> Play.Active != null && Play.Active.Passed));
        assertEquals(3, sounds.size());

        Intent note = Host.opened(Note.class);
        // Passed is cleared before the Note screen is built from the Intent the try started. Note
        // must show the try item's title, hide snooze, and finish on dismiss.
        Play.Active.Passed = false;
        Note screen = Robolectric.buildActivity(Note.class, note).setup().get();
        assertEquals(App.String(R.string.butt_check), ((TextView) screen.findViewById(R.id.note_title)).getText().toString());
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.note_snooze).getVisibility());
        screen.findViewById(R.id.note_dismiss).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sleepStopsEveryAlarmAndWakingSchedulesThemAgain() {
        long beeps = Host.stored().get(0).id;
        assertNotNull(Host.scheduled(beeps));
        // Sleep is a toggle. The first pick sets App.State false and cancels the beeps'
        // AlarmManager entry; the second sets it true and schedules them again.
        menu(R.string.menu_sleep);
        assertFalse(App.State());
        assertNull(Host.scheduled(beeps));
        menu(R.string.menu_sleep);
        assertTrue(App.State());
        assertNotNull(Host.scheduled(beeps));
    }

    @Test
    public void darkThemeRestartsTheScreenThemed() {
        // Dark theme sets App.Theme and finishes Main so it can restart. The Main rebuilt from the
        // Intent it started has main_shadow gone.
        menu(R.string.menu_dark);
        assertTrue(App.Theme());
        assertTrue(main.isFinishing());
        Main dark = Robolectric.buildActivity(Main.class, Host.opened(Main.class)).setup().get();
        assertEquals(android.view.View.GONE, dark.findViewById(R.id.main_shadow).getVisibility());
    }

    @Test
    public void tellMeSwitchesTheTellShortcutComponent() {
        PackageManager pm = main.getPackageManager();
        ComponentName tell = new ComponentName(main, Tell.class);
        // Each pick flips the enabled state of the Tell component: the first pick disables it and
        // the second enables it again.
        menu(R.string.app_tellme);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(tell));
        menu(R.string.app_tellme);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(tell));
    }

    @Test
    public void settingsTogglesFlipTheirPreferencesAndOpenTheSystemScreens() {
        // The three arrays run in step: a menu item, the preference key it writes, and the value
        // read when the key is unset. Each pick must store the opposite of that default; for
        // example, menu_note turns ICON_NOTICE from true to false. The defaults listed here
        // therefore have to match the app's own.
        int[] toggles = {R.string.menu_note, R.string.menu_note_2, R.string.app_timepicker, R.string.app_notifycheck,
                R.string.menu_call, R.string.play_speed, R.string.audiofocus, R.string.googleplaysupport};
        String[] keys = {"ICON_NOTICE", "ICON_NOTICE_2", "APP_TIMEPICKER", "APP_NOTIFYCHECK",
                "ICON_PHONE_CALL", "ICON_PLAY_SPEED", "ICON_PLAY_FOCUS", "APP_GP"};
        boolean[] defaults = {true, true, false, false, false, false, false, true};
        for (int i = 0; i < toggles.length; i++) {
            menu(toggles[i]);
            assertEquals(keys[i], !defaults[i],
                    PreferenceManager.getDefaultSharedPreferences(main).getBoolean(keys[i], defaults[i]));
        }
        menu(R.string.menu_doze);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());
        menu(R.string.menu_sys);
        Intent exact = started();
        // The exact-alarm request names this package through a "package:" data URI.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        assertEquals("package:calbero.beep.pro", exact.getDataString());

        // With APP_TIMEPICKER flipped to true in the loop, the editor's start time opens a
        // TimePicker in clock mode.
        Host.openAlarm(main, 0);
        main.findViewById(R.id.text_start_l).performClick();
        Host.idle();
        assertEquals(TimePicker.MODE_CLOCK, ((TimePicker) MainTest.dialog().findViewById(R.id.dialog_time)).getMode());
    }

    @Test
    public void infoMenuOpensEachPage() {
        // Help, License and ExportImportDB are checked by class. Mail is a SENDTO whose address is
        // the app_mail string, and rate is the market URI for this package. About and news show
        // dialogs, and export also finishes Main.
        menu(R.string.menu_help);
        assertEquals(".Help", title(started()));
        menu(R.string.menu_ads);
        assertEquals(".License", title(started()));
        menu(R.string.menu_send);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(App.String(R.string.app_mail), mail.getData().getSchemeSpecificPart());
        menu(R.string.menu_tg);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        menu(R.string.menu_rate);
        assertEquals("market://details?id=calbero.beep.pro", started().getDataString());
        menu(R.string.menu_about2);
        assertTrue(started().getDataString().contains("store/apps/dev"));
        menu(R.string.menu_about);
        assertTrue(((TextView) MainTest.dialog().findViewById(R.id.dialog_text)).getText().toString().contains("8.0"));
        menu(R.string.menu_news);
        assertEquals(App.String(R.string.info_news), ((TextView) MainTest.dialog().findViewById(R.id.dialog_text)).getText().toString());
        menu(R.string.menu_export);
        assertEquals(".ExportImportDB", title(started()));
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "ru-w400dp-h760dp")
    public void licenceItemIsOfferedInTheRussianUiOnly() {
        // A bare MenuBuilder is filled by onCreateOptionsMenu under each locale. menu_ads is
        // present under ru and absent once the qualifiers switch to en, on the same Main.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.string.menu_ads));
        RuntimeEnvironment.setQualifiers("en");
        menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.string.menu_ads));
    }

    @Test
    public void rateDialogShowsOnTheEighthStartAndAGoodRatingOpensTheStore() {
        // RATE_APP2 is stored as 8. The next Main start then shows the rating dialog and leaves
        // the value at 9.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("RATE_APP2", 8).commit();
        Robolectric.buildActivity(Main.class).setup();
        Host.idle();
        RatingBar rate = MainTest.dialog().findViewById(R.id.dialog_rate);
        // Setting the rating alone, with no further tap, makes the dialog open the store page.
        rate.setRating(5);
        Host.idle();
        assertEquals("market://details?id=calbero.beep.pro", started().getDataString());
        assertEquals(9, PreferenceManager.getDefaultSharedPreferences(main).getInt("RATE_APP2", 0));
    }
}
