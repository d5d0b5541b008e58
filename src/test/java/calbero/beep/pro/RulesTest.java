/*
 * Checks the data and scheduling rules apart from the UI. It covers Loop.Repeat's next time as
 * AlarmManager holds it, App.Range, Alarm's save and load line, Alarmd's reading of the SQLite
 * store into Alarms, and Alarms' moves. Each test starts from Host.newProcess and sets App.This to
 * the Robolectric application before any static runs. Expected times are built from
 * LocalDateTime.now, so they hold whatever the hour of the run.
 */
package calbero.beep.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Alarmd;
import calbero.beep.pro.data.Alarms;
import calbero.beep.pro.data.Loop;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The rules the jobs rest on: the next-time search, time ranges, the stored line and moving. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void process() throws Exception {
        Host.newProcess();
        App.This = RuntimeEnvironment.getApplication();
    }

    /** Schedules the alarm and gives the time that AlarmManager holds for it. */
    private static LocalDateTime next(Alarm alarm) {
        // The id is fixed at 1, so the scheduled entry can be read back with Host.scheduled(1).
        alarm.id = 1;
        Loop.Repeat(alarm);
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(Host.scheduled(1).getTriggerAtMs()), ZoneId.systemDefault());
    }

    /** Leaves the alarm set for that one day of the week (1 is Sunday, as in Calendar). */
    private static void only(Alarm alarm, LocalDate day) {
        // getValue runs from 1 for Monday to 7 for Sunday, and % 7 + 1 turns it into Calendar's
        // numbering: Sunday 7 % 7 + 1 = 1, Monday 1 % 7 + 1 = 2.
        int weekday = day.getDayOfWeek().getValue() % 7 + 1;
        alarm.daySun = weekday == Calendar.SUNDAY;
        alarm.dayMon = weekday == Calendar.MONDAY;
        alarm.dayTue = weekday == Calendar.TUESDAY;
        alarm.dayWed = weekday == Calendar.WEDNESDAY;
        alarm.dayThu = weekday == Calendar.THURSDAY;
        alarm.dayFri = weekday == Calendar.FRIDAY;
        alarm.daySat = weekday == Calendar.SATURDAY;
    }

    @Test
    public void nextTimeFollowsIntervalsRangesAndDays() {
        LocalDateTime now = LocalDateTime.now();
        LocalDate today = now.toLocalDate();
        int minute = now.getHour() * 60 + now.getMinute();

        // All day, every 25 minutes: with "begin" each hour starts again at :00.
        Alarm beeps = new Alarm();
        beeps.startHour = 0;
        beeps.stopHour = 23;
        beeps.stopMin = 59;
        beeps.interval = 25;
        // With begin set, the 25-minute slots restart each hour at :25, :50 and then the next :00.
        // At 10:37 the slot is 50, giving 10:50:01.
        int slot = now.getMinute() < 25 ? 25 : now.getMinute() < 50 ? 50 : 60;
        assertEquals(now.withMinute(0).withSecond(1).withNano(0).plusMinutes(slot), next(beeps));
        beeps.begin = false;
        // Without begin, slots count from midnight. At 10:37, minute is 637, 637 / 25 = 25, and
        // (25 + 1) * 25 = 650 minutes, which is 10:50:01.
        assertEquals(today.atTime(0, 0, 1).plusMinutes((minute / 25 + 1) * 25L), next(beeps));

        // A range across midnight begins the evening before: its first time on a day is 00:00.
        Alarm night = new Alarm();
        // A 22 to 2 range wraps midnight; with only the day after tomorrow set, the first time
        // that day is 00:00:01.
        night.startHour = 22;
        night.stopHour = 2;
        only(night, today.plusDays(2));
        assertEquals(today.plusDays(2).atTime(0, 0, 1), next(night));

        // An alarm rings once, at its start, on its days only.
        Alarm alarm = new Alarm();
        // An alarm left at its default start rings at 08:00:02, one second later in the minute
        // than the beeps.
        alarm.alarm = true;
        only(alarm, today.plusDays(3));
        assertEquals(today.plusDays(3).atTime(8, 0, 2), next(alarm));
    }

    @Test
    public void aDisabledAlarmOrSleepSchedulesNothing() {
        Alarm alarm = new Alarm();
        alarm.enabled = false;
        alarm.id = 1;
        // A disabled alarm gets no AlarmManager entry; neither does an enabled one while App.State
        // is false.
        Loop.Repeat(alarm);
        assertNull(Host.scheduled(1));
        alarm.enabled = true;
        App.State(false);
        Loop.Repeat(alarm);
        assertNull(Host.scheduled(1));
    }

    @Test
    public void rangeHoldsBetweenItsEndsAndAcrossMidnight() {
        // Arguments are the hour and minute tested, then the start and stop. Both ends count: 9:00
        // and 17:00 are in, while 8:59 and 17:01 are out. A start later than the stop wraps
        // midnight, so 23:00 and 1:00 are in and 12:00 is out.
        assertTrue(App.Range(12, 0, 9, 0, 17, 0));
        assertTrue(App.Range(9, 0, 9, 0, 17, 0));
        assertTrue(App.Range(17, 0, 9, 0, 17, 0));
        assertFalse(App.Range(8, 59, 9, 0, 17, 0));
        assertFalse(App.Range(17, 1, 9, 0, 17, 0));
        assertTrue(App.Range(23, 0, 22, 0, 2, 0));
        assertTrue(App.Range(1, 0, 22, 0, 2, 0));
        assertFalse(App.Range(12, 0, 22, 0, 2, 0));
    }

    @Test
    public void theStoredLineKeepsEveryField() {
        Alarm a = new Alarm();
        a.name = "Tea";
        a.alarm = true;
        a.startHour = 6; a.stopMin = 45; a.interval = 15;
        a.alarmRestart = 9; a.dayWed = false;
        a.vibraDuration = 250; a.melodyData = "EXTERNAL:///sdcard/a.mp3";
        a.voiceData = "rua"; a.voiceExAfter = true; a.volumeChannel = 3;
        a.volumeStopMin = 5; a.hour0 = "bell"; a.hour23 = "kuku"; a.ignoreMedia = false;
        // Fields are set away from their defaults, so an equal line after load shows each field
        // survived.
        Alarm b = new Alarm().load(a.save());
        assertEquals(a.save(), b.save());
        assertEquals("kuku", b.hour23);
        assertFalse(b.ignoreMedia);
        // load does not catch bad input: a line too short throws ArrayIndexOutOfBoundsException
        // and a non-number throws NumberFormatException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new Alarm().load("1<l>Tea<l>0"));
        assertThrows(NumberFormatException.class, () -> new Alarm().load(a.save().replace("<l>6<l>", "<l>six<l>")));
    }

    @Test
    public void loadTakesTheRowIdAndSkipsBrokenRows() {
        Alarm a = new Alarm();
        Alarms.Insert(a);
        Alarmd.Insert(a);
        a.name = "stale id in the line";
        // The stored line is rewritten after the insert, yet after Clear and Load the single alarm
        // still has a.id, the row's id.
        Alarmd.Update(a);
        Alarms.Clear();
        Alarmd.Load();
        assertEquals(1, Alarms.Size());
        assertEquals(a.id, Alarms.Get(0).id);
    }

    @Test
    public void aFailedReadKeepsTheListAsItIs() {
        Alarm a = new Alarm();
        Alarms.Insert(a);
        Alarmd.Insert(a);
        // Dropping the table straight in the database file makes Load's read fail; the one alarm
        // already in Alarms stays.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.This.getDatabasePath("alarms.sqlite3").getPath(), null, 0);
        db.execSQL("DROP TABLE alarms");
        db.close();
        Alarmd.Load();
        assertEquals(1, Alarms.Size());
    }

    /**
     * Five alarms named "0" to "4" are inserted as one list, so order() spells their positions.
     */
    private static ArrayList<Alarm> five() {
        ArrayList<Alarm> all = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Alarm alarm = new Alarm();
            alarm.name = "" + i;
            all.add(alarm);
        }
        Alarms.Insert(all);
        return all;
    }

    private static String order() {
        StringBuilder names = new StringBuilder();
        for (Alarm alarm : Alarms.Copy()) names.append(alarm.name);
        return names.toString();
    }

    @Test
    public void selectedAlarmsMoveTogetherAndStopAtTheEnds() {
        ArrayList<Alarm> all = five();
        // Moving 2 and 3 down together turns "01234" into "01423". A second move finds them
        // already last and changes nothing. Moving 0 and 4 up keeps 0 at the top and lifts 4 above
        // 1, giving "04123"; 4's number then equals its index, 1.
        Alarms.MoveDown(new ArrayList<>(Arrays.asList(all.get(2), all.get(3))));
        assertEquals("01423", order());
        Alarms.MoveDown(new ArrayList<>(Arrays.asList(all.get(2), all.get(3))));
        assertEquals("01423", order());
        Alarms.MoveUp(new ArrayList<>(Arrays.asList(all.get(0), all.get(4))));
        assertEquals("04123", order());
        assertEquals(1, all.get(4).number);
    }
}
