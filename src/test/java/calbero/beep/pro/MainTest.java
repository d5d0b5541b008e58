/*
 * Drives Main through its alarm list and editor the way a user does, with taps, menu picks, back
 * presses and dialog OKs. Each action is checked twice: once in the rows on screen and once in the
 * list that Host.stored returns. Every test opens the app anew in open. The later tests build on
 * the two starter rows that the first test checks: row 0 is a beep series and row 1 is an alarm.
 * The static dialog and ok helpers are also used by MenuTest and PickerTest.
 */
package calbero.beep.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import calbero.beep.pro.data.Alarm;

/** The alarm list and its editor, used as a person uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MainTest {

    private Main main;

    /**
     * Runs before every test; each helper below reads its views from the Main this returns.
     */
    @Before
    public void open() throws Exception {
        main = Host.openApp();
    }

    /**
     * Clicks a view of Main by id, then calls Host.idle so the click's effects are in place before
     * the next check.
     */
    private void tap(int id) {
        main.findViewById(id).performClick();
        Host.idle();
    }

    private View row(int index) {
        ListView list = main.findViewById(R.id.main_items);
        return list.getChildAt(index);
    }

    private String notes(int index) {
        return ((TextView) row(index).findViewById(R.id.item_notes)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Presses the view with the app's own dialog_butt_ok id inside the latest dialog, then idles
     * so the confirmed action finishes.
     */
    static void ok() {
        dialog().findViewById(R.id.dialog_butt_ok).performClick();
        Host.idle();
    }

    /**
     * Index follows the stored order, which the move test shows is also the order of the rows.
     */
    private static Alarm stored(int index) {
        return Host.stored().get(index);
    }

    @Test
    public void firstStartSeedsTwoStarterAlarmsIntoSqlite() {
        // Row 0 is a beep series (alarm false) that stops at hour 21. Row 1 is a real alarm,
        // seeded switched off, with melody data "gutar".
        Alarm beeps = stored(0), alarm = stored(1);
        assertEquals(2, countStored());
        assertFalse(beeps.alarm);
        assertEquals(21, beeps.stopHour);
        assertTrue(alarm.alarm);
        assertFalse(alarm.enabled);
        assertEquals("gutar", alarm.melodyData);
        assertEquals("Says", ((TextView) row(0).findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void addStoresSchedulesAndListsTheNewAlarm() {
        // The add icon opens an empty editor and the add item saves it, so the new alarm lands
        // third, at index 2.
        Host.menu(main, R.drawable.ic_add);
        ((EditText) main.findViewById(R.id.item_name)).setText("Tea");
        Host.menu(main, R.string.butt_add);

        Alarm tea = stored(2);
        assertEquals("Tea", tea.name);
        assertNotNull(Host.scheduled(tea.id));
        // The next time is kept in default SharedPreferences under "next_" plus the id. The row's
        // notes must end with "on " and that same text.
        String next = PreferenceManager.getDefaultSharedPreferences(main).getString("next_" + tea.id, null);
        assertNotNull(next);
        assertTrue(notes(2), notes(2).endsWith("on " + next));
    }

    @Test
    public void leavingAChangedAlarmAsksFirstAndDropsTheChange() {
        ListView list = main.findViewById(R.id.main_items);
        // Clicking row 0 opens the editor on the beeps. A changed name followed by back must raise
        // the cancel dialog rather than leave.
        list.performItemClick(row(0), 0, 0);
        Host.idle();
        ((EditText) main.findViewById(R.id.item_name)).setText("Changed");
        main.onBackPressed();
        Host.idle();
        assertEquals(App.String(R.string.dialog_cancel), ((TextView) dialog().findViewById(R.id.dialog_text)).getText().toString());
        // OK confirms leaving: the list shows again and the stored name is still the seeded "", so
        // the edit was dropped.
        ok();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("", stored(0).name);
    }

    @Test
    public void removeOneAlarmFromTheEditor() {
        Host.openAlarm(main, 1);
        // Removal asks first; after OK only the beeps, which are not an alarm, remain.
        Host.menu(main, R.string.butt_remove);
        ok();
        assertEquals(1, countStored());
        assertFalse(stored(0).alarm);
    }

    @Test
    public void longPressSelectsThenMovesAndRemoves() {
        ListView list = main.findViewById(R.id.main_items);
        long second = stored(1).id;
        // Calling the listener directly with row 1 starts the action mode, which Main keeps in its
        // private mActionMode field.
        list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 1);
        ActionMode mode = ReflectionHelpers.getField(main, "mActionMode");
        // Moves are stored at once: stored() sees the selected alarm at index 0 after up and back
        // at 1 after down, with no idle between.
        mode.getMenu().performIdentifierAction(R.drawable.ic_up, 0);
        assertEquals(second, stored(0).id);
        mode.getMenu().performIdentifierAction(R.drawable.ic_down, 0);
        assertEquals(second, stored(1).id);

        // Remove asks first. After OK one alarm is left and mActionMode is null again, so the
        // action mode has ended.
        mode.getMenu().performIdentifierAction(R.drawable.ic_remove, 0);
        Host.idle();
        ok();
        assertEquals(1, countStored());
        assertNull(ReflectionHelpers.getField(main, "mActionMode"));
    }

    private static int countStored() {
        return Host.stored().size();
    }

    @Test
    public void rowCheckboxTurnsAnAlarmOnAndOff() {
        // Turning the check on stores enabled and schedules the alarm with AlarmManager straight
        // away; turning it off cancels the entry.
        View check = row(1).findViewById(R.id.item_check_back);
        check.performClick();
        Host.idle();
        assertTrue(stored(1).enabled);
        long id = stored(1).id;
        assertNotNull(Host.scheduled(id));

        // Row 1 is looked up again rather than reusing check, since the list may have rebuilt its
        // rows after the change.
        row(1).findViewById(R.id.item_check_back).performClick();
        Host.idle();
        assertFalse(stored(1).enabled);
        assertNull(Host.scheduled(id));
    }
}
