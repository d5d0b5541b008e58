/*
 * Tests the alarm editor, in which each row opens an AlertDialog whose seek bar, time picker,
 * check box or list rows set one field, and MainTest.ok confirms it. Setup opens the app and taps
 * the first alarm, so every test edits that alarm. The edits reach the database only through the
 * Save menu item, so each test reads its results with Host.stored() after saving. The helpers act
 * on whichever dialog MainTest.dialog returns, so a dialog has to be open before seek, time, box,
 * pick, checked or text is called.
 */
package calbero.beep.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import calbero.beep.pro.data.Alarm;

/** The alarm editor and its field dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class EditorTest {

    /**
     * The launcher screen, which also holds the editor's views after Host.openAlarm.
     */
    private Main main;

    @Before
    public void openTheFirstAlarm() throws Exception {
        main = Host.openApp();
        Host.openAlarm(main, 0);
    }

    /** Taps an editor row and returns the dialog it opens. */
    private AlertDialog open(int row) {
        main.findViewById(row).performClick();
        Host.idle();
        return MainTest.dialog();
    }

    /**
     * getChildAt counts only the rows that are laid out, so the index has to fall within the rows
     * the dialog shows.
     */
    private static View item(int index) {
        ListView list = MainTest.dialog().findViewById(R.id.dialog_list);
        return list.getChildAt(index);
    }

    /**
     * Taps the name of each row in turn and idles once at the end.
     */
    private static void pick(int... rows) {
        for (int row : rows) item(row).findViewById(R.id.list_item_name).performClick();
        Host.idle();
    }

    private static boolean checked(int row) {
        return ((CheckBox) item(row).findViewById(R.id.list_item_check)).isChecked();
    }

    /**
     * Bars count from zero against the stored value: seek(29) on the interval stores 30, and
     * seek(4) on the melody count stores 5.
     */
    private static void seek(int progress) {
        ((SeekBar) MainTest.dialog().findViewById(R.id.dialog_seek_bar)).setProgress(progress);
    }

    private static void time(int hour, int minute) {
        TimePicker picker = MainTest.dialog().findViewById(R.id.dialog_time);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    private static void box() {
        MainTest.dialog().findViewById(R.id.dialog_check_box).performClick();
    }

    private void toggle(int row) {
        main.findViewById(row).performClick();
        Host.idle();
    }

    private static String text() {
        return ((TextView) MainTest.dialog().findViewById(R.id.dialog_text)).getText().toString();
    }

    @Test
    public void everyFieldDialogEditsTheAlarmAndSaveStoresIt() {
        ((EditText) main.findViewById(R.id.item_name)).setText("Hourly");
        open(R.id.text_start_l); time(7, 30); MainTest.ok();
        open(R.id.text_stop_l); time(22, 0); MainTest.ok();
        // Progress 29 with the box ticked stores interval 30.
        open(R.id.text_interval_l); seek(29); box(); MainTest.ok();
        open(R.id.text_days_l); pick(5, 6); MainTest.ok();
        // Ticking the box turns off the system volume, and progress 2 then stores level 3.
        open(R.id.text_volume_l); box(); seek(2); MainTest.ok();
        // Taps a check row directly; no dialog opens.
        toggle(R.id.check_range_l);
        open(R.id.text_volume_start_l); time(9, 0); MainTest.ok();
        open(R.id.text_volume_stop_l); time(18, 0); MainTest.ok();
        open(R.id.text_channel_l); pick(1); MainTest.ok();
        open(R.id.text_ignore_l); pick(0, 1); MainTest.ok();
        toggle(R.id.check_vibra_l);
        open(R.id.text_vibra_before_l); pick(1); MainTest.ok();
        // Pause and duration bars scale differently: 19 stores a vibration duration of 200, 49 a
        // vibration pause of 500, 99 a melody pause of 1000, 9 a voice pause of 100, and 9 an
        // alarm pause of 10.
        open(R.id.text_vibra_duration_l); seek(19); MainTest.ok();
        open(R.id.text_vibra_number_l); seek(2); MainTest.ok();
        open(R.id.text_vibra_pause_l); seek(49); MainTest.ok();
        open(R.id.text_melody_name_l); pick(0); MainTest.ok();
        open(R.id.text_melody_before_l); pick(1); MainTest.ok();
        open(R.id.text_melody_number_l); seek(4); MainTest.ok();
        open(R.id.text_melody_pause_l); seek(99); MainTest.ok();
        open(R.id.text_voice_format_l); pick(0); MainTest.ok();
        open(R.id.text_voice_says_l); pick(0); MainTest.ok();
        open(R.id.text_voice_pause_l); seek(9); MainTest.ok();
        toggle(R.id.check_alarm_l);
        open(R.id.text_alarm_buttons_l); pick(1); MainTest.ok();
        open(R.id.text_alarm_restart_l); seek(4); MainTest.ok();
        open(R.id.text_alarm_repeat_l); seek(1); MainTest.ok();
        open(R.id.text_alarm_pause_l); seek(9); MainTest.ok();
        // Saving is what writes every edit above; the asserts read it back from SQLite.
        Host.menu(main, R.string.butt_save);

        Alarm a = Host.stored().get(0);
        assertEquals("Hourly", a.name);
        assertEquals(7, a.startHour); assertEquals(30, a.startMin); assertEquals(22, a.stopHour);
        assertEquals(30, a.interval); assertFalse(a.begin);
        assertTrue(a.dayFri); assertFalse(a.daySat); assertFalse(a.daySun);
        assertFalse(a.volumeSystem); assertEquals(3, a.volumeLevel);
        assertTrue(a.volumeRange); assertEquals(9, a.volumeStartHour); assertEquals(18, a.volumeStopHour);
        assertEquals(AudioManager.STREAM_MUSIC, a.volumeChannel);
        assertTrue(a.ignoreSilent); assertFalse(a.ignoreMedia);
        assertTrue(a.vibra); assertFalse(a.vibraBefore);
        assertEquals(200, a.vibraDuration); assertEquals(3, a.vibraNumber); assertEquals(500, a.vibraPause);
        assertEquals("DV - Beep", a.melodyName); assertEquals("beep", a.melodyData); assertFalse(a.melodyBefore);
        assertEquals(5, a.melodyNumber); assertEquals(1000, a.melodyPause);
        assertTrue(a.voiceAmPm); assertTrue(a.voiceNow); assertEquals(100, a.voicePause);
        assertTrue(a.alarm); assertTrue(a.alarmDismiss); assertFalse(a.alarmSnooze);
        assertEquals(5, a.alarmRestart); assertEquals(2, a.alarmRepeat); assertEquals(10, a.alarmPause);
        // The list row's title shows the new name once the editor has saved.
        assertEquals("Hourly", ((TextView) ((ListView) main.findViewById(R.id.main_items)).getChildAt(0)
                .findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void volumeOkWithoutMovingTheBarKeepsTheLevel() {
        int level = Host.stored().get(0).volumeLevel;
        // OK without moving the bar must keep the stored level.
        open(R.id.text_volume_l); MainTest.ok();
        Host.menu(main, R.string.butt_save);
        assertEquals(level, Host.stored().get(0).volumeLevel);
    }

    @Test
    public void intervalDialogListsTheTimesOfTheRange() {
        open(R.id.text_interval_l);
        seek(14);
        // Interval 15 over 08:00 to 21:00: the first two and last two hours are listed in full,
        // the hours between them become ..., and the stop time 21:00 ends the text.
        assertEquals("08:00, 08:15, 08:30, 08:45\r\n09:00, 09:15, 09:30, 09:45\r\n...\r\n"
                + "20:00, 20:15, 20:30, 20:45\r\n21:00", text());
        seek(0);
        // With interval 1 each hour's line shows five times and then ..., so only the start of the
        // text is checked.
        assertTrue(text(), text().startsWith("08:00, 08:01, 08:02, 08:03, 08:04 ...\r\n09:00, 09:01"));
        // Cancel leaves the interval as it was before the range is moved across midnight.
        MainTest.dialog().findViewById(R.id.dialog_butt_no).performClick();
        Host.idle();

        open(R.id.text_start_l); time(23, 30); MainTest.ok();
        open(R.id.text_stop_l); time(0, 30); MainTest.ok();
        open(R.id.text_interval_l);
        box();
        seek(29);
        // The box ticked and interval 30 over 23:30 to 00:30: the first line holds only the start,
        // and the next one begins on the half hour at 00:00.
        assertEquals("23:30\r\n00:00, 00:30", text());
    }

    @Test
    public void saysDialogKeepsExactlyBeforeAndAfterApart() {
        // Rows 2 and 5 exclude each other: checking either one clears the other, and after the
        // last picks only row 2 of the two is checked, which saves as voiceExBefore true and
        // voiceExAfter false.
        open(R.id.text_voice_says_l);
        pick(1);
        assertTrue(checked(5));
        pick(2);
        assertTrue(checked(2));
        assertFalse(checked(5));
        pick(5);
        assertTrue(checked(5));
        assertFalse(checked(2));
        pick(1, 2);
        assertTrue(checked(2));
        assertFalse(checked(5));
        MainTest.ok();
        Host.menu(main, R.string.butt_save);
        Alarm a = Host.stored().get(0);
        assertFalse(a.voiceExactly);
        assertTrue(a.voiceExBefore);
        assertFalse(a.voiceExAfter);
    }
}
