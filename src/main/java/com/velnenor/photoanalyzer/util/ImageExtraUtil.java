/*
 * Wraps insert, query, update and delete on the ImageExtraStore images-info table behind static
 * helpers. Each helper sends its call to the same external content URI and catches provider
 * exceptions. It logs them and returns a neutral result instead: 0 rows for delete and update,
 * null for insert and query. Callers therefore cannot tell a failed call from one that matched
 * nothing.
 */
package com.velnenor.photoanalyzer.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnenor.photoanalyzer.lib.PaCommonSequence;
import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;

public class ImageExtraUtil {

    private static final String TAG = "[Photo Analyzer]ImageExtraManager";

    /**
     * This column order fixes the indexes in cursors returned by getImageExtraCursor.
     */
    private static final String[] PROJECTION_IMAGES_EXTRA = new String[] {
            "image_id", "_data",
            "date_modified", "datetaken",
            "latitude", "longitude",
            "meta_data", "orientation"
    };

    public static final int deleteImages(
            final ContentResolver resolver, final long imageId) {
        // The numeric id is concatenated into the clause; for example, 42 gives "image_id = 42".
        String clause = "image_id = " + imageId;
        return deleteImages(resolver, clause);
    }

    public static final int deleteImages(
            final ContentResolver resolver, final String clause) {
        int ret = 0;
        try {
            // Returns the provider's count of deleted rows, or 0 when it throws
            // UnsupportedOperationException.
            ret = resolver.delete(
                    ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI, clause, null);
        } catch (UnsupportedOperationException ex) {
            Log.w(TAG, ex);
        }
        return ret;
    }

    public static final Cursor getImageExtraCursor(
            final ContentResolver resolver,
            final String clause, String[] selectionArgs,
            final String order) {
        Cursor cursor = null;
        try {
            // The private query helper already catches UnsupportedOperationException and returns
            // null for a null resolver, so this method yields null in those cases. The caller must
            // close a non-null cursor.
            cursor = query(resolver, ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI,
                            PROJECTION_IMAGES_EXTRA, clause, selectionArgs, order);
        } catch (UnsupportedOperationException ex) {
            Log.w(TAG, ex);
        }
        return cursor;
    }

    private static final Cursor query(final ContentResolver resolver, final Uri uri,
            final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        Cursor cursor = null;
        if (resolver != null) {
            try {
                cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            } catch (UnsupportedOperationException ex) {
                Log.w(TAG, ex);
            }
        }
        return cursor;
    }

    public static final Uri insertImages(
            final ContentResolver resolver, final ContentValues values) {
        Uri uri = null;
        try {
            uri = resolver.insert(ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI, values);
        } catch (UnsupportedOperationException ex) {
            Log.w(TAG, ex);
        }
        return uri;
    }

    public static int updateImageExtra(final ContentResolver resolver,
            final PaCommonSequence.ImageInfoCache image, final ContentValues values) {

        // Rows must match both the cached orientation and the path. The orientation is
        // concatenated as a number, while the path is bound through selectionArgs, so a path
        // containing quotes needs no escaping.
        String clause = "orientation = " + image.orientation + " AND " +
                "_data = ? ";

        String [] selectionArgs = new String[] {
                 image.path
        };

        return updateImageExtra(resolver, values, clause, selectionArgs);
    }

    private static int updateImageExtra(
            final ContentResolver resolver, final ContentValues values,
            final String clause, String [] selectionArgs) {
        return update(resolver, ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI,
                values, clause, selectionArgs);
    }

    private static int update(
            final ContentResolver resolver, final Uri uri, final ContentValues values,
            final String clause, String [] selectionArgs) {
        int ret = 0;
        try {
            // IllegalStateException, IllegalArgumentException and UnsupportedOperationException
            // are logged and turn into a count of 0; other exceptions still reach the caller.
            ret = resolver.update(uri, values, clause, selectionArgs);
        } catch (IllegalStateException ex) {
            Log.w(TAG, ex.getMessage());
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, ex);
        } catch (UnsupportedOperationException ex) {
            Log.w(TAG, ex);
        }
        return ret;
    }
}
