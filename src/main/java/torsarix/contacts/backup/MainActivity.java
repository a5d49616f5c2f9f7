/*
 * Shows the device's phone contacts in a searchable list. It also lets the user call, add or
 * delete an entry, dial a typed number, open other screens, log out, and upload the list to a
 * server. AdaptContacts reads the phone provider on a worker thread into the shared
 * Globals.eContacts list. It then points participantsList (what the adapter shows) and
 * backup_participantsList (the full set) at that list and builds ContactsAdapter. The search
 * TextWatcher filters the full set into a new list and swaps participantsList; clearing the search
 * or deleting an entry restores the full set. A finished load also asks for consent, and on Yes
 * runs Backup, whose success is stored in preferences so the prompt stops appearing.
 */
package torsarix.contacts.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    Context ctx;

    TextView tv1;
    EditText searchEt;
    ImageView clearEt, search;
    RelativeLayout parLay2;
    ListView list;

    ContactsAdapter adapter;
    /**
     * participantsList is what the adapter renders, backup_participantsList stays the unfiltered
     * set, and search_participants is rebuilt on every keystroke. After a load, the first two
     * reference the same list object.
     */
    ArrayList<HashMap<String, String>> participantsList, backup_participantsList, search_participants;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ctx = MainActivity.this;

        //Marking user as logged In
        Globals.savePreferences(ctx, "login", "1");

        setContentView(R.layout.activity_main);

        //Initializations
        tv1 = findViewById(R.id.tv1);
        searchEt = findViewById(R.id.searchEt);
        clearEt = findViewById(R.id.clearEt);
        search = findViewById(R.id.search);
        parLay2 = findViewById(R.id.parLay2);
        list = findViewById(R.id.list);

        // Loading starts before the listeners below are attached. The adapter is only assigned in
        // this task's onPostExecute, and the clear and search handlers call it, so they rely on a
        // finished load.
        new AdaptContacts().execute();

        search.setOnClickListener((v) ->
        {
            // The search icon and the search bar swap places; the clear button swaps them back.
            search.setVisibility(View.INVISIBLE);
            parLay2.setVisibility(View.VISIBLE);
            Globals.showKeyboard(ctx, searchEt);
        });

        clearEt.setOnClickListener((v) ->
        {
            searchEt.setText("");
            Globals.hideKeyboard(ctx, searchEt);
            parLay2.setVisibility(View.INVISIBLE);
            search.setVisibility(View.VISIBLE);

            // Restores the full set without querying the provider again, because
            // backup_participantsList still holds the last load.
            participantsList = backup_participantsList;
            adapter.notifyDataSetChanged();
        });

        searchEt.addTextChangedListener(textWatcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Each handled item returns true to consume the click; any other id falls through to the
        // superclass.
        if (id == R.id.action_add_contact)
        {
            addNew();
            return true;
        }
        else if (id == R.id.action_new_call)
        {
            callNew();
            return true;
        }
        else if (id == R.id.action_call_logs)
        {
            startActivity(new Intent(ctx, CallLogs.class));
            return true;
        }
        else if (id == R.id.action_help)
        {
            startActivity(new Intent(ctx, Help.class));
            return true;
        }
        else if (id == R.id.action_logout)
        {
            logout();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //Function to call a new contact
    public void callNew()
    {
        final Dialog dialog = new Dialog(ctx, R.style.AlertDialogCustom);
        dialog.setContentView(R.layout.custom_alert_edittext1);
        dialog.setCancelable(false);

        final EditText et1 = dialog.findViewById(R.id.et1);
        final EditText et2 = dialog.findViewById(R.id.et2);
        // Digits only, at most 12 characters. The text is appended to a tel: URI exactly as typed.
        et1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        et1.setInputType(InputType.TYPE_CLASS_NUMBER);
        et1.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        Button b1 = dialog.findViewById(R.id.b1);
        Button b2 = dialog.findViewById(R.id.b2);

        b1.setOnClickListener((v) ->
        {
            dialog.dismiss();

            //Calling
            try
            {
                // ACTION_CALL places the call directly and throws SecurityException when the call
                // permission is missing. The exception is only logged, so the user sees nothing
                // happen in that case.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + et1.getText().toString()));
                ctx.startActivity(callIntent);
            }
            catch (SecurityException ex)
            {
                ex.printStackTrace();
            }
        });

        b2.setOnClickListener((v) ->
        {
            dialog.dismiss();
        });

        dialog.show();
    }

    //Function to add a new contact
    public void addNew()
    {
        final Dialog dialog = new Dialog(ctx, R.style.AlertDialogCustom);
        dialog.setContentView(R.layout.custom_alert_edittext2);
        dialog.setCancelable(false);

        final EditText et1 = dialog.findViewById(R.id.et1);
        final EditText et2 = dialog.findViewById(R.id.et2);
        // The name is limited to 25 characters and the number to 12 digits.
        et1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        et2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        et2.setInputType(InputType.TYPE_CLASS_NUMBER);
        et1.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        et2.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        Button b1 = dialog.findViewById(R.id.b1);
        Button b2 = dialog.findViewById(R.id.b2);

        b1.setOnClickListener(v ->
        {
            // The name is checked first, then the number. On either failure the dialog stays open
            // with a toast, so the typed text is kept.
            if (et1.getText().toString().length() < 1)
            {
                Toast.makeText(ctx, "Name cant be empty", Toast.LENGTH_LONG).show();
            }
            else if (et2.getText().toString().length() < 1)
            {
                Toast.makeText(ctx, "Number cant be empty", Toast.LENGTH_LONG).show();
            }
            else
            {
                dialog.dismiss();
                // After the contact is added, the list is reloaded from the provider so the new
                // entry shows up and the count updates.
                Globals.addNewContact(ctx, et1.getText().toString(), et2.getText().toString());
                Globals.showAlert(ctx, "Success!", et1.getText().toString() + " Has Been Successfully Added As A Contact...");
                new AdaptContacts().execute();
            }
        });

        b2.setOnClickListener(v ->
        {
            dialog.dismiss();
        });

        dialog.show();
    }

    //Function to logout
    public void logout()
    {
        AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
        ab.setMessage("Are You Sure You Want To Logout?...");

        ab.setPositiveButton("Yes", (DialogInterface dialog, int id) ->
        {
            //Intent execution
            clearApplicationData(ctx);
            // Preferences and files are removed before Login starts. The three flags start Login
            // in a fresh task and clear the existing back stack, so Back cannot return to this
            // screen.
            Intent i = new Intent(ctx, Login.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(i);
        }).setNegativeButton("No", (DialogInterface dialog, int id) ->
        {
            dialog.dismiss();
        });

        AlertDialog alert = ab.create();
        alert.show();
    }

    //Function to clear app data & cache
    public static void clearApplicationData(Context ctx1)
    {
        // Empties the "FMTCENT" preferences synchronously with commit(). It then lists the parent
        // of the cache directory and recursively deletes every entry in it except the one named
        // "lib".
        SharedPreferences prefs = ctx1.getSharedPreferences("FMTCENT", Activity.MODE_PRIVATE);
        prefs.edit().clear().commit();

        File cache = ctx1.getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists())
        {
            String[] children = appDir.list();
            for (String s : children)
            {
                if (!s.equals("lib"))
                {
                    deleteDir(new File(appDir, s));
                }
            }
        }
    }

    /**
     * Deletes depth-first: children go before their directory, because File.delete fails on a
     * non-empty directory. It returns false as soon as one child cannot be removed. A plain file
     * skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir)
    {
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    //Function to adapt contacts
    public class AdaptContacts extends AsyncTask<String, String, String>
    {
        ProgressDialog pd;

        @Override
        public void onPreExecute()
        {
            // The list and count are hidden while the spinner shows, and onPostExecute shows them
            // again.
            list.setVisibility(View.GONE);
            tv1.setVisibility(View.GONE);

            pd = Globals.createProgressDialog(ctx);
            pd.show();
        }

        @Override
        protected String doInBackground(String... path)
        {
            ContentResolver cr = MainActivity.this.getContentResolver();
            // The query returns one row per phone number, not per contact, so a contact with two
            // numbers gives two entries. A null projection returns all columns.
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            HashMap<String, String> map;

            // The same shared list object is emptied and refilled, so both list fields, which
            // reference it, see the fresh rows.
            Globals.eContacts.clear();

            while (cursor.moveToNext())
            {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // Rows for which Globals.isDBContains returns true for the raw number are left
                // out.
                if (!Globals.isDBContains(number))
                {
                    map = new HashMap<String, String>();
                    map.put("name", name);
                    // Spaces, dashes and parentheses are stripped, so "(555) 010-0100" becomes
                    // "5550100100". Other characters, such as a leading "+", are kept.
                    map.put("number", number.replace(" ", "").replace("-", "").replace("(", "").replace(")", ""));
                    Globals.eContacts.add(map);
                }
            }

            cursor.close();

            return "";
        }

        @Override
        public void onPostExecute(String val)
        {
            super.onPostExecute(val);
            pd.dismiss();
            list.setVisibility(View.VISIBLE);
            tv1.setVisibility(View.VISIBLE);

            // Both fields reference one list; the search later replaces only participantsList.
            participantsList = Globals.eContacts;
            backup_participantsList = Globals.eContacts;
            adapter = new ContactsAdapter(ctx);
            list.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // The consent prompt appears after every load until a Backup response reports status
            // "1". It cannot be dismissed with Back, and answering No leaves the flag unset, so
            // the prompt returns on the next load.
            if (!Globals.loadPreferences(ctx, "backup_done").equals("1"))
            {
                AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
                ab.setMessage(Html.fromHtml("Your contacts will be backed up to contacts-backup.example. By clicking \"Yes\", you agree to our privacy policy. <a href=\"https://contacts-backup.example/privacy_e.html\">https://contacts-backup.example/privacy_e.html</a>", Html.FROM_HTML_MODE_LEGACY));
                ab.setCancelable(false);

                ab.setPositiveButton("Yes", (DialogInterface dialog, int id) ->
                {
                    new Backup().execute();
                }).setNegativeButton("No", (DialogInterface dialog, int id) ->
                {
                    dialog.cancel();
                });

                AlertDialog alert = ab.create();
                alert.show();

                // The message view can only be found after show(). The text is therefore set again
                // here with LinkMovementMethod so the link inside it can be tapped.
                TextView textView = alert.findViewById(android.R.id.message);

                if (textView != null)
                {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(Html.fromHtml("Your contacts will be backed up to contacts-backup.example. By clicking \"Yes\", you agree to our privacy policy. <a href=\"https://contacts-backup.example/privacy_e.html\">https://contacts-backup.example/privacy_e.html</a>", Html.FROM_HTML_MODE_LEGACY));
                    textView.setLinksClickable(true);
                }
            }

            // This counts the full loaded list, not the current search results.
            tv1.setText("Total Contacts: " + Globals.eContacts.size());
        }
    }

    public class Backup extends AsyncTask<String, String, String>
    {
        ProgressDialog pd;
        /**
         * The JSON text is built in onPreExecute on the UI thread before doInBackground reads it,
         * so each Backup instance sends the list as it stood when execute() was called.
         */
        String contacts = "";

        @Override
        public void onPreExecute()
        {
            pd = Globals.createProgressDialog(ctx);
            pd.show();

            // Builds a JSON array on the UI thread, then drops the trailing comma, if any. Example for two
            // entries: [{"name":"Ann","num":"5550100"},{"name":"Bo","num":"5550101"}].
            contacts = contacts.concat("[");
            for (int i = 0; i < Globals.eContacts.size(); i++)
            {
                // Values are quoted and escaped so names with quotes keep the JSON valid
                contacts = contacts.concat("{\"name\":" + JSONObject.quote(Globals.eContacts.get(i).get("name")) + ",\"num\":" + JSONObject.quote(Globals.eContacts.get(i).get("number")) + "},");
            }
            // With no contacts nothing is trimmed, so the result is "[]".
            if (!Globals.eContacts.isEmpty())
            {
                contacts = contacts.substring(0, contacts.length() - 1);
            }
            contacts = contacts.concat("]");
        }

        @Override
        protected String doInBackground(String... path)
        {
            HashMap<String, String> params = new HashMap<String, String>();
            // Sends the stored "id" preference and the JSON text as request parameters. The
            // response string is passed unchanged to onPostExecute.
            params.put("id", Globals.loadPreferences(ctx, "id"));
            params.put("contacts", contacts);

            return ServerMethod.postParams(Globals.BASE_URL + "backUp.php", params);
        }

        @Override
        public void onPostExecute(String s)
        {
            super.onPostExecute(s);
            pd.dismiss();

            try
            {
                // Expects an object with "status", "title" and "message". Unparsable text or a
                // missing key throws JSONException, which leads to the generic alert instead. A
                // status other than "1" still shows the server's title and message but leaves the
                // flag unset.
                JSONObject reader = new JSONObject(s);
                if (reader.getString("status").equals("1"))
                {
                    Globals.savePreferences(ctx, "backup_done", "1");
                }
                Globals.showAlert(ctx, reader.getString("title"), reader.getString("message"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Globals.showAlert(ctx, "Sorry", "Heavy Load On Server. We Will Be Back Soon. Try After Sometime...");
            }
        }
    }

    //Class to adapt contact details into a list
    class ContactsAdapter extends BaseAdapter
    {
        Context c;
        LayoutInflater li;

        /**
         * These fields are overwritten on each getView call; the click handlers read
         * participantsList instead.
         */
        TextView tv1, tv2;
        RelativeLayout tileLay;

        ContactsAdapter(Context ctx1)
        {
            li = LayoutInflater.from(ctx1);
            c = ctx1;
        }

        @Override
        public int getCount()
        {
            // The count is read from the activity's participantsList each time. Swapping that
            // field and calling notifyDataSetChanged is therefore enough to show a different list.
            return participantsList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself, not the contact map.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call, and convertView is not reused.
            View vi = li.inflate(R.layout.list_item, null);

            tileLay = vi.findViewById(R.id.tileLay);
            tv1 = vi.findViewById(R.id.tv1);
            tv2 = vi.findViewById(R.id.tv2);

            // ListView only asks for positions below getCount, so for those rows the texts are
            // set.
            if (i != participantsList.size())
            {
                tv1.setText(participantsList.get(i).get("name"));
                tv2.setText(participantsList.get(i).get("number"));
            }

            // participantsList.get(i) is evaluated when a button is tapped, so it resolves against
            // whichever list is current at that moment.
            tileLay.setOnClickListener((v) ->
            {
                AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
                ab.setMessage("Select Your Choice!...");

                // Call, Delete and Cancel map to the positive, neutral and negative buttons. Call
                // and Delete each open a second confirmation dialog.
                ab.setPositiveButton("Call", (DialogInterface dialog, int id) ->
                {
                    //Confirmation before calling
                    AlertDialog.Builder abSup = new AlertDialog.Builder(ctx);
                    abSup.setMessage("Do You Want To Call " + participantsList.get(i).get("name") + "?");

                    abSup.setPositiveButton("Call", (DialogInterface dialogSup, int idSup) ->
                    {
                        try
                        {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + participantsList.get(i).get("number")));
                            ctx.startActivity(callIntent);
                        }
                        catch (SecurityException ex)
                        {
                            ex.printStackTrace();
                        }
                    }).setNegativeButton("Cancel", (DialogInterface dialogSup, int idSup) ->
                    {
                        dialogSup.dismiss();
                    });

                    AlertDialog alertSup = abSup.create();
                    alertSup.show();
                }).setNeutralButton("Delete", (DialogInterface dialog, int id) ->
                {

                    //Confirmation before deleting
                    AlertDialog.Builder abSup = new AlertDialog.Builder(ctx);
                    abSup.setMessage("Are You Sure, You Want To Delete " + participantsList.get(i).get("name") + "?");

                    abSup.setPositiveButton("Delete", (DialogInterface dialogSup, int idSup) ->
                    {
                        // The contact is deleted by number and name. The search is then reset and
                        // the list reloaded from the provider, because a filtered list would still
                        // hold the removed entry.
                        Globals.deleteContact(ctx, participantsList.get(i).get("number"), participantsList.get(i).get("name"));
                        searchEt.setText("");
                        Globals.hideKeyboard(ctx, searchEt);
                        parLay2.setVisibility(View.INVISIBLE);
                        search.setVisibility(View.VISIBLE);
                        new AdaptContacts().execute();
                    }).setNegativeButton("Cancel", (DialogInterface dialogSup, int idSup) ->
                    {
                        dialogSup.dismiss();
                    });

                    AlertDialog alertSup = abSup.create();
                    alertSup.show();
                }).setNegativeButton("Cancel", (DialogInterface dialog, int id) ->
                {
                    dialog.dismiss();
                });

                AlertDialog alert = ab.create();
                alert.show();
            });

            return vi;
        }
    }

    //To make search
    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Matches are always rebuilt from the full set, so deleting characters widens the
            // results again without a reload.
            search_participants = new ArrayList<HashMap<String, String>>();
            String query = searchEt.getText().toString();
            String name, number;
            query = query.toLowerCase();
            // len uses the trimmed query, but the search itself does not. For example, "an " gives
            // len 2 yet only matches names containing "an" followed by a space.
            int len = query.trim().length(), nameIndex = 0, numberIndex = 0;

            for (int i = 0; i < backup_participantsList.size(); i++)
            {
                name = backup_participantsList.get(i).get("name");
                name = name.toLowerCase();
                number = backup_participantsList.get(i).get("number");

                // Entries where both the name and the number are shorter than the trimmed query
                // are skipped, since they cannot contain it.
                if (len <= name.length() || len <= number.length())
                {
                    // Only the name is lowercased; the number is compared as stored. For example,
                    // the query "an" matches "Ann", and "010" matches "5550100".
                    nameIndex = name.indexOf(query);
                    numberIndex = number.indexOf(query);
                    if (nameIndex != -1 || numberIndex != -1)
                    {
                        search_participants.add(backup_participantsList.get(i));
                    }
                }
            }

            // An empty or whitespace-only query shows the full set again.
            if (len != 0)
            {
                participantsList = search_participants;
            }
            else
            {
                participantsList = backup_participantsList;
            }

            adapter.notifyDataSetChanged(); // Notify
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    @Override
    public void onPause()
    {
        super.onPause();
        // The keyboard is hidden whenever the activity leaves the foreground.
        Globals.hideKeyboard(ctx, searchEt);
    }
}
