/*
 * Turns a launch into a broadcast: sends the "dvbeep.ACTION_TELLME" action, limited to package
 * calbero.beep.pro, and closes at once without showing any content.
 */
package calbero.beep.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class Tell extends Activity
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent tell = new Intent("dvbeep.ACTION_TELLME");
        tell.setPackage("calbero.beep.pro");
        sendBroadcast(tell);
        finish();
    }
}
