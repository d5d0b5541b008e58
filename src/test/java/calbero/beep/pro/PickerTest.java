/*
 * Opens the first alarm's editor before each test and works its voice and melody pickers. Each
 * picker is a dialog list whose rows have a name, a main button and a play button, tapped as a
 * user would. Installed packages, the text-to-speech engine and MediaStore's audio are faked
 * through Robolectric, so the lists hold known rows. The chosen values are read back from
 * Host.stored after saving. Sounds played are counted in the list from Host.recordSounds, and
 * finished playback is awaited on Play.Active.Passed.
 */
package calbero.beep.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Play;

import java.util.List;
import java.util.Locale;

/** The voice and melody pickers of the editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class PickerTest {

    private Main main;
    private List<String> sounds;

    /** The phone's audio, as MediaStore would list it. */
    public static class PhoneAudio extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA});
            boolean internal = uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
            cursor.addRow(new Object[]{7, internal ? "Chime.ogg" : "Song.mp3", internal ? "/system/Chime.ogg" : "/sdcard/Song.mp3"});
            return cursor;
        }

        /**
         * Only query is used by the pickers; these members just satisfy ContentProvider.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void openTheFirstAlarm() throws Exception {
        main = Host.openApp();
        sounds = Host.recordSounds();
        Host.openAlarm(main, 0);
    }

    private void open(int row) {
        main.findViewById(row).performClick();
        Host.idle();
    }

    /** Scrolls the dialog's list to the row of that name and returns the row as laid out. */
    private static View row(String name) {
        ListView list = MainTest.dialog().findViewById(R.id.dialog_list);
        // The selection moves 3 rows at a time, and the children laid out at each stop are
        // searched for the name. If no row carries it, an AssertionError names the missing row.
        for (int first = 0; first < list.getCount(); first += 3) {
            list.setSelection(first);
            Host.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.list_item_name)).getText().toString())) return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void tap(View row, int part) {
        row.findViewById(part).performClick();
        Host.idle();
    }

    /**
     * Adds a package with that versionCode to the shadow PackageManager, so the app sees it as
     * installed.
     */
    private static void install(String pack, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private void save() {
        Host.menu(main, R.string.butt_save);
    }

    @Test
    public void voicePickerOffersBuiltInPacksAndTheSystemEngine() {
        install("calbero.beep.rua", 1);
        install("com.google.android.tts", 210303120);
        // A real engine answers LANG_COUNTRY_AVAILABLE for en_GB; Robolectric's answers so for a
        // locale that it holds with another variant.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB", "engine"));

        open(R.id.text_voice_says_l);
        // Tapping the say-hour row before OK is what leaves voiceHour false in the save below.
        tap(row(App.String(R.string.alarm_sayhour)), R.id.list_item_name);
        MainTest.ok();
        open(R.id.text_voice_name_l);
        // On an installed pack the main button plays a sample: two sounds.
        tap(row("Русский"), R.id.list_item_butt);
        assertTrue(Host.idleUntil(() -> Play.Active != null && Play.Active.Passed));
        assertEquals(2, sounds.size());
        // A pack that is not installed plays its sample from the voice server.
        tap(row("English (female)"), R.id.list_item_butt_play);
        // The counter must reach 4, so the uninstalled pack's sample adds two more sounds.
        assertTrue(Host.idleUntil(() -> Play.Active.Passed && sounds.size() == 4));

        // On a pack that is not installed, the main button opens its store page instead.
        tap(row("English (female)"), R.id.list_item_butt);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=calbero.beep.en", store.getDataString());

        open(R.id.text_voice_name_l);
        // Choosing Алёна and saving stores her name with "rua", the installed pack.
        tap(row("Алёна"), R.id.list_item_name);
        MainTest.ok();
        save();
        Alarm a = Host.stored().get(0);
        assertEquals("Алёна", a.voiceName);
        assertEquals("rua", a.voiceData);
        assertFalse(a.voiceHour);

        Host.openAlarm(main, 0);
        open(R.id.text_voice_name_l);
        // The main button of "TTS >>>" lists the engine's languages once it reports ready below.
        tap(row("TTS >>>"), R.id.list_item_butt);
        // The engine reports that it is ready, as the system's engine does once bound.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Host.idle();
        // Only en_GB is available, so the UK display name is the first row. After picking it and
        // OK, the list goes back to showing "TTS >>>" first. Saving then stores the engine's
        // package and the chosen language's name.
        assertEquals(Locale.UK.getDisplayName(), textOfRow(0));
        tap(row(Locale.UK.getDisplayName()), R.id.list_item_name);
        MainTest.ok();
        assertTrue(Host.idleUntil(() -> "TTS >>>".equals(textOfRow(0))));
        tap(row("TTS >>>"), R.id.list_item_name);
        MainTest.ok();
        save();
        a = Host.stored().get(0);
        assertEquals("com.google.android.tts", a.voiceData);
        assertEquals(Locale.UK.getDisplayName(), a.androidName);
    }

    /**
     * Returns null when fewer rows than index are laid out, which lets idleUntil keep waiting.
     */
    private static String textOfRow(int index) {
        ListView list = MainTest.dialog().findViewById(R.id.dialog_list);
        View row = list.getChildAt(index);
        return row == null ? null : ((TextView) row.findViewById(R.id.list_item_name)).getText().toString();
    }

    @Test
    public void melodyPickerListsPhoneAudioPreviewsAndSetsOnePerHour() {
        Robolectric.setupContentProvider(PhoneAudio.class, MediaStore.AUTHORITY);

        open(R.id.text_melody_name_l);
        // The main button of a built-in melody plays it once.
        tap(row("DV - Siren"), R.id.list_item_butt);
        assertTrue(Host.idleUntil(() -> Play.Active != null && Play.Active.Passed));
        assertEquals(1, sounds.size());
        // The internal audio's Chime.ogg is offered by default.
        tap(row("Chime.ogg"), R.id.list_item_name);
        MainTest.ok();

        open(R.id.text_melody_name_l);
        MainTest.dialog().findViewById(R.id.dialog_check_box).performClick();
        Host.idle();
        tap(row("Song.mp3"), R.id.list_item_name);
        MainTest.ok();
        save();
        assertEquals("EXTERNAL:///sdcard/Song.mp3", Host.stored().get(0).melodyData);

        Host.openAlarm(main, 0);
        open(R.id.text_melody_every_l);
        // The 07:00 row's main button opens a melody choice for that hour. After OK the hour list
        // returns to its top row, 00:00. Saving gives hour7 "bell" while hour8 stays "".
        tap(row("07:00"), R.id.list_item_butt);
        MainTest.dialog().findViewById(R.id.dialog_check_box).performClick();
        Host.idle();
        tap(row("DV - Bell"), R.id.list_item_name);
        MainTest.ok();
        assertEquals("00:00", textOfRow(0));
        MainTest.ok();
        save();
        Alarm a = Host.stored().get(0);
        assertEquals("bell", a.hour7);
        assertEquals("", a.hour8);
    }
}
