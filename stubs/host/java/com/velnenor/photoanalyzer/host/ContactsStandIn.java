/*
 * Stand-in for the platform's contacts provider (authority com.android.contacts), which
 * Robolectric lacks: the contacts table under ContactsContract.Contacts.CONTENT_URI, with only the
 * columns the photo analyzer reads (_id, photo_id, display_name, phonetic_name), backed by SQLite.
 * Like the contacts provider, every change notifies observers of the whole authority.
 */
package com.velnenor.photoanalyzer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsStandIn extends ContentProvider {

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", 1);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", 2);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " photo_id INTEGER, display_name TEXT, phonetic_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query("contacts", projection,
                where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        where(uri, null);
        long id = mHelper.getWritableDatabase().insert("contacts", null, values);
        notifyContacts();
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update("contacts", values,
                where(uri, selection), args(uri, selectionArgs));
        notifyContacts();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete("contacts",
                where(uri, selection), args(uri, selectionArgs));
        notifyContacts();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the platform contacts provider, which reports a
        // directory or item MIME type for contact URIs.
        return null;
    }

    /** A contact URI ending in an id sees that contact only. */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Unknown URI " + uri);
        }
        String where = match == 2 ? "_id = ?" : "1";
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return MATCHER.match(uri) == 2 ? MediaStoreStandIn.idFirst(uri, selectionArgs)
                : selectionArgs;
    }

    private void notifyContacts() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }
}
