/*
 * Static helpers shared by the app's screens. They cover preferences on one private file,
 * shortcuts for dialogs and the keyboard, date and duration formatting, a duplicate-number check
 * over eContacts, and contact insert, lookup and delete through the contacts provider. The
 * backup_done, id and login values that other classes read all pass through savePreferences and
 * loadPreferences, where an unset key reads as an empty string. contactExists and deleteContact
 * share the lookUp query. getVersionNumber and updateApp read the installed version code and send
 * the user to the store listing.
 */
package torsarix.contacts.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Globals
{
    // The app's server; the system property "backup.server" points it elsewhere (e.g. this machine).
    public static String BASE_URL = System.getProperty("backup.server", "https://cloudhost.example/");
    /**
     * Built once when the class loads, so a later change to BASE_URL leaves this value as it was;
     * it has to be reassigned on its own.
     */
    public static String VERCHECK_URL = BASE_URL + "verCheck.php";

    /**
     * isDBContains scans this list, and a map only matches when its "number" value is already in
     * the same stripped form.
     */
    public static ArrayList<HashMap<String, String>> eContacts = new ArrayList<>();

    public static ProgressDialog createProgressDialog(Context ctx)
    {
        // The dialog is not cancelable and is not shown here, so the caller must show it and
        // dismiss it when its work ends.
        ProgressDialog pd = new ProgressDialog(ctx);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        return pd;
    }

    public static void savePreferences(Context ctx, String key, String value)
    {
        // apply() updates the in-memory values at once and writes to disk in the background;
        // ContactWatchService clears backup_done by saving an empty string.
        ctx.getSharedPreferences("FMTCENT", Activity.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String loadPreferences(Context ctx, String key)
    {
        // An unset key reads as "", the same as a key saved empty, so callers cannot tell the two
        // apart.
        return ctx.getSharedPreferences("FMTCENT", Activity.MODE_PRIVATE).getString(key, "");
    }

    public static void showAlert(Context ctx, String title, String message)
    {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static void showAlertAndGoBack(Context ctx, String title, String message)
    {
        // ctx must be an Activity, because OK casts it to finish that screen; the dialog cannot be
        // dismissed any other way.
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> ((Activity) ctx).finish()).show();
    }

    public static void showKeyboard(Context ctx, View view)
    {
        // Focus comes first so the input method has a focused view to attach to.
        view.requestFocus();
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context ctx, View view)
    {
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Takes Date.toString() text, e.g. "Tue Dec 15 14:05:09 UTC 2026", and gives "15 Dec 2026, 02:05 PM".
    public static String getLogTime(String dateText)
    {
        // Text that does not match the input pattern comes back unchanged instead of throwing.
        try
        {
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US)
                    .format(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(dateText));
        }
        catch (ParseException e)
        {
            return dateText;
        }
    }

    public static String getDurationString(int seconds)
    {
        // Example: 3725 seconds gives 3725 / 3600 = 1 hour, 3725 / 60 = 62 minutes, which is 2
        // after mod 60, and 5 seconds, so "01:02:05". Hours are not capped, so 100 hours prints as
        // "100".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    // Whether eContacts already holds this number, compared without spaces, hyphens and parentheses.
    public static boolean isDBContains(String number)
    {
        // Only spaces, parentheses and hyphens are removed, so "+1 (555) 010-0199" becomes
        // "+15550100199" and keeps its plus sign.
        String stripped = number.replaceAll("[ ()-]", "");
        for (HashMap<String, String> contact : eContacts)
        {
            // Because equals is called on stripped, a map with no number simply fails to match.
            if (stripped.equals(contact.get("number")))
            {
                return true;
            }
        }
        return false;
    }

    public static void addNewContact(Context ctx, String name, String number)
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 creates a raw contact with no account; the back references below take its
        // new id as their RAW_CONTACT_ID.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // This row holds the display name for that raw contact.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        // This row holds the phone number, typed as mobile and stored exactly as given, without
        // stripping.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        try
        {
            // All three inserts go in one batch. Any failure is only printed and the method
            // returns normally, so callers get no signal.
            ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static Cursor lookUp(Context ctx, String number)
    {
        // Encoding keeps characters in the number from breaking the path. PhoneLookup matches
        // numbers loosely, so "5550100" can find a contact saved as "555-0100".
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // deleteContact relies on this column order: index 0 is the lookup key and index 1 is the
        // display name.
        return ctx.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
    }

    public static boolean contactExists(Context ctx, String number)
    {
        // try-with-resources skips close for a null cursor, and the null check below returns false
        // for it.
        try (Cursor cursor = lookUp(ctx, number))
        {
            return cursor != null && cursor.moveToFirst();
        }
    }

    // Deletes the contact that has this number and this name.
    public static boolean deleteContact(Context ctx, String number, String name)
    {
        try (Cursor cursor = lookUp(ctx, number))
        {
            // Rows are scanned in order, and the first one whose name equals the given name
            // exactly, case included, is used; if no row matches, the result is false.
            while (cursor != null && cursor.moveToNext())
            {
                if (name.equals(cursor.getString(1)))
                {
                    // Deleting through the lookup URI removes the whole aggregated contact with
                    // all its numbers, not only this phone row.
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, cursor.getString(0));
                    // true only when the provider reports at least one deleted row.
                    return ctx.getContentResolver().delete(uri, null, null) > 0;
                }
            }
        }
        return false;
    }

    public static int getVersionNumber(Context ctx)
    {
        try
        {
            // Any failure here is reported as version 0.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    // Status 1 offers an update that can wait; any other status must be taken, and closes the screen.
    public static void updateApp(int status, Activity activity, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Update Available");
        builder.setMessage(message);
        // The dialog is not cancelable, so the user must press one of its buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("Update", (dialog, id) ->
        {
            // The store link is built from this app's package name.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            // A required update closes the screen only after the store has been opened.
            if (status != 1)
            {
                activity.finish();
            }
        });
        if (status == 1)
        {
            builder.setNegativeButton("Later", null);
        }
        builder.show();
    }
}
