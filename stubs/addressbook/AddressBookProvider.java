/*
 * Stand-in for the device's address book (Android's Contacts provider, authority
 * com.android.contacts), which the Android host does not bring. In-memory SQLite: raw contacts
 * and their data rows are inserted through ContentResolver as on a device (RawContacts, Data with
 * StructuredName, Phone, Email rows), and read through the Contacts, Data and Phone URIs.
 */
package addressbook;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class AddressBookProvider extends ContentProvider {
    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, data1 TEXT, data2 INTEGER)");
        // One contact a raw contact: its name is the StructuredName row's display name.
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, r.starred AS starred,"
                + " (SELECT data1 FROM data_rows d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + NAME + "') AS display_name,"
                + " CASE WHEN EXISTS (SELECT 1 FROM data_rows d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + PHONE + "')"
                + " THEN '1' ELSE '0' END AS has_phone_number FROM raw_contacts r");
        db.execSQL("CREATE VIEW data AS SELECT _id, raw_contact_id, raw_contact_id AS contact_id, mimetype, data1, data2 FROM data_rows");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if ("/contacts".equals(path)) {
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if ("/data/phones".equals(path)) {
            String phones = "mimetype = '" + PHONE + "'" + (selection == null ? "" : " AND (" + selection + ")");
            return db.query("data", projection, phones, selectionArgs, null, null, sortOrder);
        }
        if ("/data".equals(path)) {
            return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        }
        // Only these three exact paths are served. URIs with an appended id or lookup key, which
        // Android's Contacts provider accepts, throw here.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = uri.getPath();
        String table;
        if ("/raw_contacts".equals(path)) {
            table = "raw_contacts";
        } else if ("/data".equals(path)) {
            table = "data_rows";
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, "_id", values));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the Contacts provider returns the MIME type of each URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The Contacts provider supports deletes; this stub throws for every URI.
        throw new UnsupportedOperationException("The app does not delete address book entries");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not change address book entries");
    }
}
