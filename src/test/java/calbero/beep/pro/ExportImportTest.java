/*
 * Exports and imports the alarm database through ExportImportDB and answers its document requests
 * with a temporary file. Setup links the phone's database path to Robolectric's own database
 * folder and teardown removes the link. The rows helper counts the alarms table of a file by
 * opening it read-only with SQLite.
 */
package calbero.beep.pro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import calbero.beep.pro.data.Alarmd;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/** Export and import of the alarm database through the system's document picker. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /** Where a phone keeps the app's databases, and where ExportImportDB reads and writes them. */
    private static final Path PHONE_DATABASES = Paths.get("/data/data/calbero.beep.pro/databases");

    private ExportImportDB screen;
    private File backup;

    @Before
    public void appWithItsDatabaseWhereAPhoneKeepsIt() throws Exception {
        Host.openApp();
        // Robolectric's database folder for this test, found from the path of the alarms database.
        Path databases = RuntimeEnvironment.getApplication().getDatabasePath("alarms.sqlite3").toPath().getParent();
        Files.createDirectories(PHONE_DATABASES.getParent());
        // A link left by an earlier run is deleted first, because createSymbolicLink fails when
        // the path already exists.
        Files.deleteIfExists(PHONE_DATABASES);
        Files.createSymbolicLink(PHONE_DATABASES, databases);
        // An empty temporary file, which the picker answers point at.
        backup = Files.createTempFile("dvbeep", ".settings").toFile();
        screen = Robolectric.buildActivity(ExportImportDB.class).setup().get();
    }

    @After
    public void removeTheLink() throws Exception {
        Files.deleteIfExists(PHONE_DATABASES);
        backup.delete();
    }

    private static long rows(File database) {
        // try-with-resources closes the connection once the rows are counted.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "alarms");
        }
    }

    @Test
    public void exportWritesTheDatabaseToThePickedFile() {
        screen.btn1Clicked(null);
        Host.answer(screen, new Intent().setData(Uri.fromFile(backup)));
        assertEquals(App.String(R.string.export_success), ShadowToast.getTextOfLatestToast());
        // The backup holds the two alarms that openApp stored.
        assertEquals(2, rows(backup));
    }

    @Test
    public void importReplacesTheDatabaseAndReopensTheList() {
        screen.btn1Clicked(null);
        Host.answer(screen, new Intent().setData(Uri.fromFile(backup)));
        // The export just made gives the import a file; every alarm is then removed, so the count
        // after the import can only come from that file.
        Alarmd.Remove(new ArrayList<>(Host.stored()));
        assertEquals(0, Host.stored().size());

        screen.btn2Clicked(null);
        Host.answer(screen, new Intent().setData(Uri.fromFile(backup)));
        assertEquals(App.String(R.string.import_success), ShadowToast.getTextOfLatestToast());
        // Main is built from the intent that the import started.
        Robolectric.buildActivity(Main.class, Host.opened(Main.class)).setup();
        Host.idle();
        assertEquals(2, Host.stored().size());
    }
}
