/*
 * Runs the cloud backup and licence buttons against servers that Host.startServers opens on this
 * machine's port 443, with Host.answer returning the account that the picker would give. Each
 * cloud job ends with a toast, so pick counts the toasts before the tap and polls until a new one
 * appears, then returns its text. Setup resets the static state before starting the servers; the
 * tests that need alarms call Host.openApp themselves.
 */
package calbero.beep.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Alarmd;
import calbero.beep.pro.data.Alarms;

import java.util.ArrayList;

/** Cloud backup and the licence, through their buttons, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    @Before
    public void servers() throws Exception {
        Host.newProcess();
        Host.startServers();
    }

    /** Picks the account for the button's cloud job and waits for the toast that ends it. */
    private static String pick(Activity screen, Runnable button, String account) {
        // Taken before the tap, so an older toast cannot end the wait.
        int before = ShadowToast.shownToastCount();
        button.run();
        Host.answer(screen, Host.account(account));
        // idleUntil gives up after its 200 rounds, and the message marks that as the server not
        // answering.
        assertTrue("no answer from the server", Host.idleUntil(() -> ShadowToast.shownToastCount() > before));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cloudExportThenImportBringsTheSameAlarmsBack() throws Exception {
        Host.openApp();
        ArrayList<String> saved = new ArrayList<>();
        // Each alarm's save() string is kept for comparison after the round trip.
        for (Alarm alarm : Alarms.Copy()) saved.add(alarm.save());

        ExportImportDB screen = Robolectric.buildActivity(ExportImportDB.class).setup().get();
        assertEquals(App.String(R.string.export_success), pick(screen, () -> screen.btn3Clicked(null), "export@beep.example"));

        // Removing and reloading shows that the list is empty before the import, so the later
        // match cannot come from leftovers.
        Alarmd.Remove(Alarms.Copy());
        Alarmd.Load();
        assertEquals(0, Alarms.Size());

        assertEquals(App.String(R.string.import_success), pick(screen, () -> screen.btn4Clicked(null), "export@beep.example"));
        // The import writes the database; Load reads it back into Alarms before the comparison.
        Alarmd.Load();
        ArrayList<String> back = new ArrayList<>();
        for (Alarm alarm : Alarms.Copy()) back.add(alarm.save());
        assertEquals(saved, back);
    }

    @Test
    public void cloudDeleteThenCheckAnswersError() throws Exception {
        Host.openApp();
        ExportImportDB screen = Robolectric.buildActivity(ExportImportDB.class).setup().get();
        // Exports first, so the account has data for the check to report.
        pick(screen, () -> screen.btn3Clicked(null), "delete@beep.example");
        assertEquals("2 alarms stored for delete@beep.example", pick(screen, () -> screen.btn6Clicked(null), "delete@beep.example"));

        assertEquals(App.String(R.string.delete_cloud), pick(screen, () -> screen.btn5Clicked(null), "delete@beep.example"));
        // After the delete, the same check answers with the import-failure text.
        assertEquals(App.String(R.string.import_failure), pick(screen, () -> screen.btn6Clicked(null), "delete@beep.example"));
    }

    @Test
    public void licenceRequestAndCheckGrantNothing() {
        License screen = Robolectric.buildActivity(License.class).setup().get();
        TextView info = screen.findViewById(R.id.info);
        screen.btn1Clicked(null);
        Host.answer(screen, Host.account("buyer@beep.example"));
        // A condition that is always false makes idleUntil run its full ten seconds, which gives
        // the request time to answer before the still-empty info text is checked.
        Host.idleUntil(() -> false);
        assertEquals("", info.getText().toString());

        pick(screen, () -> screen.btn2Clicked(null), "buyer@beep.example");
        assertEquals(App.String(R.string.app_activation_not_success), info.getText().toString());
        assertFalse(App.ProCheck());
    }
}
