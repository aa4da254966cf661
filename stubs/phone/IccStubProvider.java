/*
 * Serves an in-memory list of name and number rows as the SIM's SDN records; load replaces the
 * list.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's SIM records provider (authority icc): content://icc/sdn answers
 * the service dialing numbers that the start loads, with columns name and number.
 */
public class IccStubProvider extends ContentProvider {
    private final List<String[]> mSdn = new ArrayList<String[]>();

    /**
     * Replaces the SIM's SDN records.
     *
     * @param records name and number of each record
     */
    public void load(List<String[]> records) {
        mSdn.clear();
        mSdn.addAll(records);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Answers the SDN records; other paths are unknown.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!"sdn".equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        MatrixCursor cursor = new MatrixCursor(new String[] { "name", "number" });
        for (String[] record : mSdn) {
            cursor.addRow(record);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
