/*
 * Answers contact queries from the static CONTACTS map, keyed by id, whose values hold the name
 * first and phone numbers after it. A query with selection arguments takes the id from the first
 * argument, otherwise from the URI's last segment. Paths starting with /data/phones get one row
 * per number, and other paths get at most one contact row.
 */
package com.brilario.mt.activity.visits;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import java.util.HashMap;
import java.util.Map;

/** The phone book as the contacts provider answers: contacts by id (their _ID and name) and their phone numbers. */
public class PhoneBook extends ContentProvider {

    /**
     * Shared across tests; entries stay until removed.
     */
    static final Map<String, String[]> CONTACTS = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String id = args != null ? args[0] : uri.getLastPathSegment();
        String[] c = CONTACTS.get(id);
        if (uri.getPath().startsWith("/data/phones")) {
            // addRow needs as many values as there are columns, so a phone query must ask for
            // exactly one column; an unknown id gives an empty cursor.
            MatrixCursor phones = new MatrixCursor(projection);
            for (int i = 1; c != null && i < c.length; i++) {
                phones.addRow(new Object[] {c[i]});
            }
            return phones;
        }
        MatrixCursor contacts = new MatrixCursor(projection);
        if (c != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Every column except _ID gets the name, while _ID gets the id as a Long, so a
                // known id must be numeric.
                row[i] = Contacts._ID.equals(projection[i]) ? (Object) Long.valueOf(id) : c[0];
            }
            contacts.addRow(row);
        }
        return contacts;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are accepted and ignored: insert returns null, and delete and update report zero
     * rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
