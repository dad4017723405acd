package com.velnenor.photoanalyzer.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;

/**
 * Static helpers for the ImageExtra ImagesInfo table. Failures reported by the provider are logged
 * and turned into 0 rows or a null Uri rather than thrown.
 */
public class ImageExtraDbAccessor {
    private static final String TAG = "[Photo Analyzer]"
            + "[ImageExtraDbAccessor]";

    private static final String[] PROJECTION_IMAGES_EXTRA =
        new String[] {
            "_id",
            "image_id",
            "_data",
            "orientation"
    };

    /**
     * Delete the ImageExtra table.
     * @param cResolver -ContentResolver object.
     * @param imageId -Id of the current image.
     * @return Affected rows.
     */
    public static final int deleteImages(ContentResolver cResolver, long imageId) {
        // image_id is written inline as a number, so only rows with exactly this id are deleted.
        String where = new StringBuilder("image_id").append(" = ").append(imageId)
                .toString();
        return deleteImages(cResolver, where);
    }

    /**
     * Delete the ImageExtra table.
     * @param cResolver -ContentResolver object.
     * @param where -SQL where string.
     * @return Affected rows.
     */
    public static final int deleteImages(ContentResolver cResolver, String where) {
        int count = 0;
        try {
            // If the provider does not support delete, the method returns 0 rows.
            count = cResolver.delete(ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI, where, null);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e);
        }
        return count;
    }

    /**
     * Fetch Cursor of ImageExtra table.
     * @param cResolver -ContentResolver object.
     * @param where -SQL where string.
     * @return Cursor.
     */
    public static final Cursor getImageExtraCursor(ContentResolver cResolver,
            String where,
            String[] selectionArgs,
            String order) {
        return DatabaseAccessor.query(
                cResolver,
                ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI,
                PROJECTION_IMAGES_EXTRA,
                where,
                selectionArgs,
                order);
    }

    /**
     * Insert ImageExtra table.
     * @param cResolver -ContentResolver object.
     * @param values Entry content.
     * @return Uri.
     */
    public static final Uri insertImages(ContentResolver cResolver, ContentValues values) {
        Uri insertedUri = null;
        try {
            // If the provider does not support insert, the method returns null.
            insertedUri = cResolver.insert(ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI, values);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e);
        }
        return insertedUri;
    }

    /**
     * Update method by image path string.
     * @param cResolver -ContentResolver object.
     * @param image -Find image.
     * @param values -Update content.
     * @return Affected rows.
     */
    public static int updateImageExtra(
            ContentResolver cResolver,
            ImageInfoItem image,
            ContentValues values) {
        // orientation is written inline, while the path is bound through "?". A row is updated
        // only when both match the given image.
        String where = new StringBuilder()
                .append("orientation").append(" = ").append(image.orientation)
                .append(" AND ")
                .append("_data").append(" = ? ")
                .toString();
        String[] selectionArg = new String[] {
                image.path,
        };
        return updateImageExtra(cResolver, values, where, selectionArg);
    }

    private static int updateImageExtra(
            ContentResolver cResolver, ContentValues values, String where,
            String[] selectionArgs) {
        return update(
                cResolver,
                ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI,
                values,
                where,
                selectionArgs);
    }

    /**
     * The three caught exception types are logged and reported as 0 updated rows, so callers
     * cannot tell a failure from no match.
     */
    private static int update(
            ContentResolver cResolver, Uri uri, ContentValues values,
            String where, String[] selectionArgs) {
        int count = 0;
        try {
            count = cResolver.update(uri, values, where, selectionArgs);
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e);
        }
        return count;
    }

}
