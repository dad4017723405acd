/*
 * Static wrappers around ContentResolver delete, insert, query and update. Each one turns
 * IllegalStateException, IllegalArgumentException or UnsupportedOperationException into a log line
 * plus a neutral result: 0 for delete and update, null for insert and query. Any other exception
 * still reaches the caller.
 */
package com.velnenor.photoanalyzer.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class DatabaseUtil {
    private static final String TAG = "[Photo Analyzer]DatabaseUtil";
    private static final boolean DEBUG = false;

    /**
     * The private constructor keeps the class from being instantiated; only the static methods are
     * meant to be used.
     */
    private DatabaseUtil() {
    }

    /**
     * A result of 0 can mean either that no rows matched or that the call failed.
     * IllegalStateException logs only its message, while the other two log a stack trace.
     */
    public static int delete(ContentResolver resolver, Uri uri, String where, String[] selectionArgs) {
        int result = 0;
        try {
            result = resolver.delete(uri, where, selectionArgs);
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e);
        }

        return result;
    }

    /**
     * Returns null when the insert failed with one of the caught exceptions.
     */
    public static Uri insert(ContentResolver resolver, Uri url, ContentValues values) {
        Uri result = null;
        try {
            result = resolver.insert(url, values);
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e);
        }

        return result;
    }

    /**
     * Returns null on a caught failure, and also when the resolver itself returns null. A non-null
     * cursor belongs to the caller, who must close it.
     */
    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;

        try {
            cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e);
        }

        return cursor;
    }

    /**
     * As with delete, a result of 0 covers both "nothing updated" and a caught failure.
     */
    public static int update(ContentResolver resolver, Uri uri, ContentValues values, String where,
            String[] selectionArgs) {
        int result = 0;
        try {
            result = resolver.update(uri, values, where, selectionArgs);
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e);
        }

        return result;
    }

}
