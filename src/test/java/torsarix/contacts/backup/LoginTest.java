/*
 * Drives the login screen through its privacy prompt, permission request, version check, sign-up
 * and sign-in, account picker and policy link, with server replies coming from ServerStub. Most
 * tests start from accepted(), which grants every permission before building the screen and taps
 * Yes, and from signUp(), which fills the two fields and submits. ServerStub values and Globals
 * URLs are static and shared with later tests, so any test that changes them restores them in
 * finally. Results are read from the latest alert, toast, preference or started activity.
 */
package torsarix.contacts.backup;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends PhoneTest
{
    /**
     * These are the four permissions the screen needs; the tests grant or deny them all together.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};

    /** Login past the privacy dialog ("Yes"), with every permission granted. */
    Login accepted()
    {
        // Permissions are granted before the screen is built, so tests that use this helper never
        // answer a permission request themselves.
        shadowOf(app).grantPermissions(PERMISSIONS);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        tap(BUTTON_POSITIVE);
        return login;
    }

    void signUp(Login login, String email, String password)
    {
        ((EditText) login.findViewById(R.id.et1)).setText(email);
        ((EditText) login.findViewById(R.id.et2)).setText(password);
        login.findViewById(R.id.b1).performClick();
        // idle() lets the submitted work finish before the test reads its result.
        idle();
    }

    static String startedActivity(Activity activity)
    {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, which tests use to prove that no screen opened.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void privacyPolicyNoClosesTheApp()
    {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The privacy dialog is the first thing shown, before any permission request.
        assertEquals("Privacy Policy", shadowOf(latestAlert()).getTitle());
        tap(BUTTON_NEGATIVE);
        // Choosing No shows a toast and finishes the screen.
        assertEquals("We can't proceed further without acceptance of our privacy policy.", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void grantedPermissionsShowTheFormWithTheLineNumber()
    {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        tap(BUTTON_POSITIVE);
        // Without granted permissions, Yes leads to a request whose first entry is READ_CONTACTS.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The line number set here is what the first field is expected to be filled with.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("5550100");
        int g = PackageManager.PERMISSION_GRANTED;
        login.onRequestPermissionsResult(240, PERMISSIONS, new int[]{g, g, g, g});
        assertEquals(View.VISIBLE, login.findViewById(R.id.rel1).getVisibility());
        assertEquals("5550100", ((EditText) login.findViewById(R.id.et1)).getText().toString());
        // A successful grant also starts the contact watch service.
        assertEquals(ContactWatchService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsTwiceFastGoBack()
    {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        tap(BUTTON_POSITIVE);
        int d = PackageManager.PERMISSION_DENIED;
        // All four permissions are denied.
        login.onRequestPermissionsResult(240, PERMISSIONS, new int[]{d, d, d, d});
        assertEquals("Please grant permissions from settings to use the app.", alertMessage());
        // OK on that alert closes the screen.
        tap(BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void anOlderVersionIsOfferedTheUpdate()
    {
        // Setting ServerStub.newestVersion to 2 makes this test get the update offer; finally puts
        // back 1 so later tests get none.
        ServerStub.newestVersion = 2;
        try
        {
            Login login = accepted();
            assertEquals("A new version is available.", alertMessage());
            tap(BUTTON_POSITIVE);
            Intent store = shadowOf(login).getNextStartedActivity();
            assertEquals("market://details?id=torsarix.contacts.backup", store.getDataString());
            // The screen stays open after Update.
            assertFalse(login.isFinishing());
        }
        finally
        {
            ServerStub.newestVersion = 1;
        }
    }

    @Test
    public void aVersionCheckReplyThatIsNotJsonClosesTheScreen()
    {
        String url = Globals.VERCHECK_URL;
        // VERCHECK_URL is fixed when Globals loads, so it is changed directly; the reply from
        // missing.php is expected to count as a failed check.
        Globals.VERCHECK_URL = Globals.BASE_URL + "missing.php";
        try
        {
            Login login = accepted();
            assertEquals("Something went wrong.", alertMessage());
            tap(BUTTON_POSITIVE);
            assertTrue(login.isFinishing());
        }
        finally
        {
            Globals.VERCHECK_URL = url;
        }
    }

    @Test
    public void signUpOpensTheContactList()
    {
        Login login = accepted();
        signUp(login, "new.user@example.com", "secret1");
        assertEquals("Registered Successfully!", ShadowToast.getTextOfLatestToast());
        // The saved id is the one ServerStub assigned to this email.
        assertEquals(ServerStub.users.get("new.user@example.com")[0], Globals.loadPreferences(app, "id"));
        assertEquals(MainActivity.class.getName(), startedActivity(login));
    }

    @Test
    public void signInRestoresTheBackedUpContactsNotOnThePhone() throws Exception
    {
        // The account and its two-contact backup are created in ServerStub before the screen
        // opens.
        String id = ServerStub.signUp(Map.of("email", "old.user@example.com", "password", "secret1")).getString("id");
        ServerStub.backUp(Map.of("id", id, "contacts", "[{\"name\":\"Ann\",\"num\":\"5550100\"},{\"name\":\"Bo\",\"num\":\"5550101\"}]"));
        // Ann is already on the phone in another format, so only Bo should be added.
        Globals.addNewContact(app, "Ann", "555-0100");
        Login login = accepted();
        signUp(login, "old.user@example.com", "secret1");
        // Yes on the dialog that follows sign-in starts the restore.
        tap(BUTTON_POSITIVE);
        assertTrue(Globals.contactExists(app, "5550101"));
        // There are two numbers, not three, because Ann was not added a second time.
        assertEquals(2, MainActivityTest.phoneNumbers(app).size());
        assertEquals(id, Globals.loadPreferences(app, "id"));
        assertEquals(MainActivity.class.getName(), startedActivity(login));
    }

    @Test
    public void signUpRejectsShortNamesAndPasswordsAndBadReplies()
    {
        Login login = accepted();
        // Four characters fall short of the 5-character minimum; the same rule is checked for the
        // password next.
        signUp(login, "abcd", "secret1");
        assertEquals("Username Should Contain A Minimum Of 5 Characters...", alertMessage());
        signUp(login, "abcde", "abcd");
        assertEquals("Password Should Contain A Minimum Of 5 Characters...", alertMessage());
        // The email is registered with another password, so this sign-in fails with the generic
        // message.
        ServerStub.users.put("taken@example.com", new String[]{"99", "secret1"});
        signUp(login, "taken@example.com", "wrong12");
        assertEquals("Something Went Wrong. Please Check Your Internet (or) Contact Admin...", alertMessage());
        String url = Globals.BASE_URL;
        // Only BASE_URL changes here, and the different message shows that the sign-up request
        // reads it at call time, unlike VERCHECK_URL.
        Globals.BASE_URL = url + "down/";
        try
        {
            signUp(login, "taken@example.com", "secret1");
            assertEquals("Heavy Load On Server. We Will Be Back Soon. Try After Sometime...", alertMessage());
        }
        finally
        {
            Globals.BASE_URL = url;
        }
        // None of the failed attempts opened another screen.
        assertEquals(null, startedActivity(login));
    }

    @Test
    public void aPickedAccountSignsUpWithItsName()
    {
        Login login = accepted();
        login.findViewById(R.id.b2).performClick();
        // b2 starts the account picker for a result, and the test answers it with a chosen account
        // name.
        Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "picked@example.com"));
        idle();
        // A picked account signs up with an empty password.
        assertEquals("", ServerStub.users.get("picked@example.com")[1]);
        assertEquals(MainActivity.class.getName(), startedActivity(login));
    }

    @Test
    public void thePolicyLinkOpensItsPage()
    {
        Login login = accepted();
        login.findViewById(R.id.tvPP).performClick();
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected link assumes the default BASE_URL, with no backup.server property set.
        assertEquals("https://cloudhost.example/privacy_e.html", view.getDataString());
    }

    @Test
    public void aLoggedInUserGoesStraightToTheList()
    {
        // A saved login value of "1" skips the form.
        Globals.savePreferences(app, "login", "1");
        ServerStub.newestVersion = 2;
        try
        {
            Login login = Robolectric.buildActivity(Login.class).setup().get();
            tap(BUTTON_POSITIVE);
            // Even with a newer version in ServerStub, the privacy Yes goes straight to the list
            // and closes this screen.
            assertEquals(MainActivity.class.getName(), startedActivity(login));
            assertTrue(login.isFinishing());
            // The closed screen shows no update dialog.
            assertEquals(1, alerts().size());
        }
        finally
        {
            ServerStub.newestVersion = 1;
        }
    }
}
