/*
 * Launches the app's launcher activity as the system would, lets start-up run, then prints each
 * laid-out alarm row as one line with its fields split by " | ". It also draws the whole window
 * into target/screen.png. Native graphics mode makes that drawing produce real pixels.
 */
package calbero.beep.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Android's part in opening the app, with Robolectric as the host. It launches the
 * manifest's launcher activity, lets its start-up run, prints the alarm list as the user sees it
 * and writes the screen to target/screen.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is resolved from the launch Intent, so the manifest, not this code, decides
        // which activity opens.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Two seconds of main-looper time let start-up work that was posted or delayed finish
        // before reading the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ListView list = activity.findViewById(R.id.main_items);
        // Only laid-out rows are printed, so rows past the 760dp screen are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Newlines in the notes become ';' so each alarm stays on one output line.
            System.out.println("alarm " + (i + 1) + ": " + text(row, R.id.item_title) + " | " + text(row, R.id.item_start)
                    + " - " + text(row, R.id.item_stop) + " | " + text(row, R.id.item_days)
                    + " | " + text(row, R.id.item_notes).replace('\n', ';'));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The folder target must already exist
        // under the working directory for the file to open.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Fields that are hidden or gone print as empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
