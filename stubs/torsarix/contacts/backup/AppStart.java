/*
 * The start: Robolectric stands in for the phone. It starts the server stand-in on loopback,
 * registers the provider stand-ins, launches the app as Android does (ParseApplication, then the
 * manifest's launcher, Login) and prints what the screen shows.
 * Run: mvn -q test -Dtest=AppStart
 */
package torsarix.contacts.backup;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        ServerStub.start();
        PhoneProviderStub.register();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("torsarix.contacts.backup", Login.class.getName());
        Robolectric.buildActivity(Login.class, launch).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("[" + ((TextView) dialog.findViewById(android.R.id.message)).getText() + "]");
        System.out.println("  " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + " | " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }
}
