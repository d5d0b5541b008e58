package calbero.beep.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Alarmd;
import calbero.beep.pro.data.Alarms;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void firstStartSeedsTwoStarterAlarmsIntoSqlite() throws Exception {
        Host.newProcess();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Alarms.Clear();
        Alarmd.Load();
        assertEquals(2, Alarms.Size());
        Alarm beeps = Alarms.Get(0), alarm = Alarms.Get(1);
        assertFalse(beeps.alarm);
        assertEquals(21, beeps.stopHour);
        assertTrue(alarm.alarm);
        assertFalse(alarm.enabled);
        assertEquals("gutar", alarm.melodyData);
        main.pause().stop().destroy();
    }
}
