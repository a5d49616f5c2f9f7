/*
 * Stand-in for the phone's contacts provider ("com.android.contacts") and call-log provider
 * ("call_log"), which Robolectric lacks: in-memory SQLite answering the URIs and columns the app uses.
 */
package torsarix.contacts.backup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class PhoneProviderStub extends ContentProvider
{
    private static final String STRIP = "replace(replace(replace(replace(%s,' ',''),'-',''),'(',''),')','')";
    private SQLiteDatabase db;

    /** Registers the stand-in under both real authorities, as the phone has them. */
    public static void register()
    {
        Robolectric.setupContentProvider(PhoneProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProviderStub.class, CallLog.AUTHORITY);
    }

    @Override
    public boolean onCreate()
    {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
        db.execSQL("CREATE VIEW phones AS SELECT data._id, raw_contact_id AS lookup, display_name, data1, data2"
                + " FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id WHERE mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, duration INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
    {
        switch (uri.getPathSegments().get(0))
        {
            case "phone_lookup": // numbers match whatever spaces, hyphens and parentheses they are written with
                // Only spaces, hyphens and parentheses are removed before an exact comparison, so
                // numbers that differ in any other way never match here, while the phone's
                // PhoneLookup matches numbers more loosely.
                return db.query("phones", projection, String.format(STRIP, "data1") + " = " + String.format(STRIP, "?"),
                        new String[]{uri.getLastPathSegment()}, null, null, null);
            case "data": // data/phones
                return db.query("phones", projection, selection, args, null, null, sortOrder);
            default: // calls
                return db.query("calls", projection, selection, args, null, null, sortOrder);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        String table = uri.getPathSegments().get(0);
        long id = db.insert(table, null, values);
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")))
        {
            ContentValues name = new ContentValues();
            name.put("display_name", values.getAsString("data1"));
            db.update("raw_contacts", name, "_id = ?", new String[]{values.getAsString("raw_contact_id")});
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) // contacts/lookup/<key>
    {
        // Selection and args are ignored, and the third segment is used as a raw contact id, while
        // on the phone that segment is a lookup key.
        String[] key = {uri.getPathSegments().get(2)};
        db.delete("data", "raw_contact_id = ?", key);
        int deleted = db.delete("raw_contacts", "_id = ?", key);
        changed(uri);
        return deleted;
    }

    private void changed(Uri uri)
    {
        getContext().getContentResolver().notifyChange(uri, null);
        if (uri.getAuthority().equals(ContactsContract.AUTHORITY))
        {
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args)
    {
        throw new UnsupportedOperationException("the app updates no contact or call");
    }

    @Override
    public String getType(Uri uri)
    {
        // Gives null for every URI, where the phone's provider returns a MIME type.
        return null;
    }
}
