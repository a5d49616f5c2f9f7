/*
 * Tests the contact list screen over contacts written to the provider with Globals.addNewContact.
 * It covers duplicate numbers, backup to the server, search, row actions, menu dialogs, help,
 * logout and the contact watch service. listOf() seeds the contacts, opens the list and answers No
 * to the backup prompt, so later taps meet no stray dialog. rows() and total() read the screen
 * while phoneNumbers() reads the provider, so a test can check that both agree. Helpers are static
 * where other tests, such as LoginTest, reuse them.
 */
package torsarix.contacts.backup;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends PhoneTest
{
    /**
     * Returns every phone row in the provider as "name number", in the order the provider gives
     * them.
     */
    static List<String> phoneNumbers(Context ctx)
    {
        List<String> numbers = new ArrayList<>();
        try (Cursor cursor = ctx.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null))
        {
            while (cursor.moveToNext())
            {
                numbers.add(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)) + " " + cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
            }
        }
        return numbers;
    }

    /** The contact list over the given contacts (name, number, ...), the backup prompt answered No. */
    MainActivity listOf(String... contacts)
    {
        // Arguments come in name and number pairs; an odd count reads past the end of the array
        // and throws.
        for (int i = 0; i < contacts.length; i += 2)
        {
            Globals.addNewContact(app, contacts[i], contacts[i + 1]);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The load asks to back up while backup_done is empty, and No dismisses that prompt.
        tap(BUTTON_NEGATIVE);
        return main;
    }

    static List<String> rows(MainActivity main)
    {
        List<String> rows = new ArrayList<>();
        // Entries are read from participantsList up to the adapter's count; the search test shows
        // these are the filtered rows on screen.
        for (int i = 0; i < main.adapter.getCount(); i++)
        {
            rows.add(main.participantsList.get(i).get("name") + " " + main.participantsList.get(i).get("number"));
        }
        return rows;
    }

    static String total(MainActivity main)
    {
        return ((TextView) main.findViewById(R.id.tv1)).getText().toString();
    }

    /** Taps row i, then the given choice and its confirmation. */
    static void tapRow(MainActivity main, int i, int choice)
    {
        // The tile takes the click, and idle() lets its dialog appear.
        rowView(main, R.id.list, i).findViewById(R.id.tileLay).performClick();
        idle();
        // choice picks the action, and the positive button then confirms it.
        tap(choice);
        tap(BUTTON_POSITIVE);
    }

    @Test
    public void theListShowsEachNumberOnceStripped()
    {
        // "+1 (555) 010-0199" strips to "+15550100199". "555-0101" and "555 0101" both strip to
        // "5550101", so the second one, Bo twin, is left out.
        MainActivity main = listOf("Ann", "+1 (555) 010-0199", "Bo", "555-0101", "Bo twin", "555 0101");
        assertEquals(List.of("Ann +15550100199", "Bo 5550101"), rows(main));
        assertEquals("Total Contacts: 2", total(main));
    }

    @Test
    public void backupKeepsTheContactsOnTheServerAndStopsThePrompt() throws Exception
    {
        String id = ServerStub.signUp(Map.of("email", "backer@example.com", "password", "secret1")).getString("id");
        Globals.savePreferences(app, "id", id);
        // The quotes in the name check that the JSON sent to the server is escaped.
        Globals.addNewContact(app, "Ann \"Nan\" Lee", "5550100");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Yes on the backup prompt sends the contacts.
        tap(BUTTON_POSITIVE);
        assertEquals("1 contacts backed up.", alertMessage());
        JSONArray kept = ServerStub.backups.get(id);
        assertEquals("Ann \"Nan\" Lee", kept.getJSONObject(0).getString("name"));
        assertEquals("5550100", kept.getJSONObject(0).getString("num"));
        // A finished backup saves backup_done as "1".
        assertEquals("1", Globals.loadPreferences(app, "backup_done"));
        int shown = alerts().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The next load shows no new alert, so the prompt is gone.
        assertEquals(shown, alerts().size());
    }

    @Test
    public void searchFiltersByNameOrNumberAndClearShowsAll()
    {
        MainActivity main = listOf("Ann", "5550100", "Bob", "5550199", "Joanne", "5550111");
        EditText search = main.findViewById(R.id.searchEt);
        main.findViewById(R.id.search).performClick();
        // Matching ignores case: "ANN" finds Ann and also the "ann" inside Joanne.
        search.setText("ANN");
        assertEquals(List.of("Ann 5550100", "Joanne 5550111"), rows(main));
        // Numbers match by substring as well.
        search.setText("0199");
        assertEquals(List.of("Bob 5550199"), rows(main));
        // Text that is only blanks counts as no filter.
        search.setText("   ");
        assertEquals(3, rows(main).size());
        search.setText("bob");
        // Clear empties the field and shows every contact again.
        main.findViewById(R.id.clearEt).performClick();
        assertEquals(3, rows(main).size());
        assertEquals("", search.getText().toString());
    }

    @Test
    public void aRowCallsItsContact()
    {
        MainActivity main = listOf("Ann", "5550100", "Bob", "5550199");
        // The positive button is the call action.
        tapRow(main, 1, BUTTON_POSITIVE);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550199", call.getDataString());
    }

    @Test
    public void aRowDeletesItsContact()
    {
        MainActivity main = listOf("Ann", "555-0100", "Bob", "5550199");
        // The neutral button is delete; the row's number 5550100 still finds the contact saved as
        // 555-0100.
        tapRow(main, 0, BUTTON_NEUTRAL);
        tap(BUTTON_NEGATIVE); // the reload asks to back up again
        assertEquals(List.of("Bob 5550199"), phoneNumbers(app));
        assertEquals(List.of("Bob 5550199"), rows(main));
        assertEquals("Total Contacts: 1", total(main));
    }

    /** Opens a menu dialog, fills its fields and taps its first button. */
    static void fillMenuDialog(MainActivity main, int item, String... fields)
    {
        main.onOptionsItemSelected(menuItem(main, item));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fields go into et1 and then et2, in the order given.
        int[] ids = {R.id.et1, R.id.et2};
        for (int i = 0; i < fields.length; i++)
        {
            ((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
        }
        dialog.findViewById(R.id.b1).performClick();
        idle();
    }

    @Test
    public void addingAContactSavesItAndReloads()
    {
        MainActivity main = listOf("Ann", "5550100");
        fillMenuDialog(main, R.id.action_add_contact, "Zed", "5550177");
        tap(BUTTON_NEGATIVE); // the reload asks to back up again
        // The success message is the second alert recorded in this test.
        assertEquals("Zed Has Been Successfully Added As A Contact...", shadowOf(alerts().get(1)).getMessage().toString());
        assertEquals(List.of("Ann 5550100", "Zed 5550177"), phoneNumbers(app));
        assertEquals("Total Contacts: 2", total(main));
    }

    @Test
    public void addingAContactNeedsANameAndANumber()
    {
        MainActivity main = listOf();
        // An empty name, and then an empty number, are each refused with a toast, and nothing is
        // saved.
        fillMenuDialog(main, R.id.action_add_contact, "", "5550177");
        assertEquals("Name cant be empty", ShadowToast.getTextOfLatestToast());
        fillMenuDialog(main, R.id.action_add_contact, "Zed", "");
        assertEquals("Number cant be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), phoneNumbers(app));
    }

    @Test
    public void aTypedNumberIsCalled()
    {
        MainActivity main = listOf();
        // The new-call dialog has a single field, the number.
        fillMenuDialog(main, R.id.action_new_call, "5550123");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550123", call.getDataString());
    }

    @Test
    public void helpShowsTheHelpText()
    {
        MainActivity main = listOf();
        main.onOptionsItemSelected(menuItem(main, R.id.action_help));
        Intent help = shadowOf(main).getNextStartedActivity();
        Help screen = Robolectric.buildActivity(Help.class, help).setup().get();
        // The test looks for only the first 40 characters of the help string in the screen's text.
        assertTrue(shadowOf(screen.getWindow().getDecorView()).innerText().contains(app.getString(R.string.help_data).substring(0, 40)));
    }

    @Test
    public void logoutClearsThePreferencesAndOpensLogin()
    {
        Globals.savePreferences(app, "id", "7");
        MainActivity main = listOf();
        main.onOptionsItemSelected(menuItem(main, R.id.action_logout));
        // Yes confirms the logout.
        tap(BUTTON_POSITIVE);
        assertEquals("", Globals.loadPreferences(app, "id"));
        assertEquals("", Globals.loadPreferences(app, "login"));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // A new task with the old one cleared, so back does not return to the list.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void aContactChangeWhileWatchedAsksForBackupAgain()
    {
        // Creating the service registers its observer.
        ContactWatchService service = Robolectric.buildService(ContactWatchService.class).create().get();
        Globals.savePreferences(app, "backup_done", "1");
        Globals.addNewContact(app, "Ann", "5550100");
        // The observer's onChange is posted to the main looper, so idle() must run before the flag
        // is read.
        idle();
        assertEquals("", Globals.loadPreferences(app, "backup_done"));
        // After onDestroy the observer is gone, so the next change leaves backup_done at "1".
        service.onDestroy();
        Globals.savePreferences(app, "backup_done", "1");
        Globals.addNewContact(app, "Bo", "5550101");
        idle();
        assertFalse(Globals.loadPreferences(app, "backup_done").isEmpty());
    }
}
