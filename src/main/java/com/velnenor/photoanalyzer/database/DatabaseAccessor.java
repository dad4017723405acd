/*
 * Wraps the ContentResolver delete, insert, query and update calls so that IllegalStateException,
 * IllegalArgumentException and UnsupportedOperationException are logged as warnings instead of
 * thrown. On those failures the result is a neutral value: 0 rows for delete and update, null for
 * insert and query. Callers therefore cannot tell a failure from an empty result, and any other
 * exception still propagates.
 */
package com.velnenor.photoanalyzer.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Accesses the content resolver and logs errors instead of throwing them.
 */
public class DatabaseAccessor {

    /**
     * Only static methods; no instances.
     */
    private DatabaseAccessor() {
    }

    public static int delete(ContentResolver contentResolver, Uri url, String where,
            String[] selectionArgs) {
        // Stays 0 on failure, so a failed delete looks like nothing was deleted.
        int ret = 0;
        try {
            ret = contentResolver.delete(url, where, selectionArgs);
        } catch (IllegalStateException e) {
            // IllegalStateException is logged by its message only; the other two are logged with
            // their stack trace.
            Log.w(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e);
        }
        return ret;
    }

    public static Uri insert(ContentResolver contentResolver, Uri url, ContentValues values) {
        // Null on failure, so callers must check before using the returned Uri.
        Uri ret = null;
        try {
            ret = contentResolver.insert(url, values);
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e);
        }

        return ret;
    }

    public static Cursor query(ContentResolver contentResolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // Null on failure, and the resolver may also return null, so callers check before use and
        // close any cursor they get.
        Cursor ret = null;
        try {
            ret = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e);
        }
        return ret;
    }

    public static int update(ContentResolver cr, Uri url, ContentValues values, String selection,
            String[] selectionArgs) {
        // Stays 0 on failure, just like delete.
        int ret = 0;
        try {
            ret = cr.update(url, values, selection, selectionArgs);
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e);
        }
        return ret;
    }

    /**
     * One tag shared by every log call in this class.
     */
    private static final String TAG = "[Photo Analyzer][DatabaseAccessor]";
}
