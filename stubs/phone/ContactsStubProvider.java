/*
 * Keeps raw contacts, data and groups in in-memory SQLite tables. A view joins each data row to
 * its raw contact's account, so data queries and deletes can filter by account, and deleting a raw
 * contact also deletes its data rows.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.Groups;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), backed by an
 * in-memory SQLite database: raw contacts, data and groups with the columns SDNService uses.
 * Data rows are queried and deleted with their raw contact's account_type and account_name;
 * deleting a raw contact removes its data rows.
 */
public class ContactsStubProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    /**
     * Creates the tables and the data view that carries the raw contact's account.
     */
    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " account_type TEXT, account_name TEXT, aggregation_mode INTEGER,"
                + " raw_contact_is_read_only INTEGER, deleted INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)");
        mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " account_type TEXT, account_name TEXT, group_is_read_only INTEGER,"
                + " group_visible INTEGER, deleted INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE VIEW data_view AS SELECT data.*, account_type, account_name"
                + " FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id");
        return true;
    }

    /**
     * Queries raw_contacts, data (with its account) or groups; a groups query honours the
     * account_name and account_type query parameters.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri);
        if (table.equals("groups")) {
            for (String column : new String[] { Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE }) {
                String value = uri.getQueryParameter(column);
                if (value != null) {
                    selection = DatabaseUtils.concatenateWhere(selection, column + "=?");
                    selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                            new String[] { value });
                }
            }
        }
        return mDb.query(table.equals("data") ? "data_view" : table, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    /**
     * Inserts a row and answers its URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    /**
     * Deletes the selected rows; data rows are selected by the data view, and a raw contact
     * takes its data rows with it.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        String where = selection == null ? "" : " WHERE " + selection;
        if (table.equals("data")) {
            return mDb.delete("data", "_id IN (SELECT _id FROM data_view" + where + ")",
                    selectionArgs);
        }
        if (table.equals("raw_contacts")) {
            mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + where + ")",
                    selectionArgs);
        }
        // Rows are removed outright. The real contacts provider only marks a raw contact deleted
        // unless the caller is a sync adapter.
        return mDb.delete(table, selection, selectionArgs);
    }

    /**
     * Updates the selected rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    /**
     * No MIME types are served.
     */
    @Override
    public String getType(Uri uri) {
        // The real contacts provider answers directory and item MIME types for these URIs; this
        // stub gives null.
        return null;
    }

    /**
     * @return the table a URI's first path segment names
     */
    private String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("raw_contacts") && !table.equals("data") && !table.equals("groups")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }
}
