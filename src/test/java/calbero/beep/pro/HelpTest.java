/*
 * Checks the help screen's text and privacy link, the licence button that only the Russian UI
 * shows, and the null checks of AdArgumentValidator.checkAdArguments.
 */
package calbero.beep.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.admob.mobileads.base.environment.AdArgumentValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The help screen, and the public call for Java callers. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpShowsItsTextAndThePrivacyLink() {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        TextView text = help.findViewById(R.id.result);
        assertTrue(text.getText().toString().startsWith("DV Beep speaks the time"));
        assertEquals(View.GONE, help.findViewById(R.id.button1).getVisibility());
        // step_3 opens the privacy policy as a VIEW intent.
        help.findViewById(R.id.step_3).performClick();
        Intent privacy = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().contains("privacy_policy"));
    }

    @Test
    @Config(qualifiers = "ru")
    public void theRussianUiOffersTheLicence() {
        // Under the ru qualifier button1 is visible, and the screen it opens is read from the
        // application's record of started activities.
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        assertEquals(View.VISIBLE, help.findViewById(R.id.button1).getVisibility());
        help.findViewById(R.id.button1).performClick();
        Intent licence = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(License.class.getName(), licence.getComponent().getClassName());
    }

    @Test
    public void adArgumentsMustNotBeNull() {
        // A non-null context and argument pass, while a null in either place throws
        // NullPointerException.
        AdArgumentValidator.checkAdArguments(RuntimeEnvironment.getApplication(), new Object());
        assertThrows(NullPointerException.class, () -> AdArgumentValidator.checkAdArguments(null, new Object()));
        assertThrows(NullPointerException.class,
                () -> AdArgumentValidator.checkAdArguments(RuntimeEnvironment.getApplication(), null));
    }
}
