/*
 * Static helpers that read face and image data through a ContentResolver. One returns a cursor
 * over face metadata rows. The other two each look up a single column for one file path in the
 * media store. Each helper runs its own query. The two lookups close their cursor before returning
 * and fall back to a fixed value, -1 or 0, when no usable row comes back.
 */
package com.velnenor.photoanalyzer.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

public class FaceUtils {

    public static final String SUB_TAG = "[FaceUtils]";

    public static final int SUCCESS = 0;
    public static final int NO_MEMORY_ERROR = 1;
    public static final int OTHER_ERROR = 2;

    public static final float FACE_IMAGE_SCALE_SIZE = 0.5f;
    public static final float SCALE_OF_FACE = 1.5f;

    /**
     * Column indexes in the cursor from getFaceThumbnailsCursor follow this order, so the
     * thumbnail data is at index 8.
     */
    private static String[] PROJECTION_FACEMETA = new String[] {
            "_id", "image_id", "pos_x",
            "pos_y", "width", "height",
            "clustering_id", "is_identified",
            "face_thumbnail_data"
    };

    /**
     * The caller owns the returned cursor, which may be null, and must close it. clause and args
     * pass straight through as the selection and selection arguments, with no sort order.
     */
    public static final Cursor getFaceThumbnailsCursor(ContentResolver resolver, String clause,
            String[] args) {

        return resolver.query(FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI,
                PROJECTION_FACEMETA, clause, args, null);

    }

    public static float getImageOrientation(ContentResolver contentResolver, String filePath) {
        Cursor cursor = null;
        float orientationId = -1;
        final String[] projection = {
                MediaStore.Images.ImageColumns.ORIENTATION
        };
        // The path is quoted with sqlEscapeString and inlined into the clause rather than passed
        // as a selection argument.
        final String where = MediaStore.MediaColumns.DATA + " = "
                + DatabaseUtils.sqlEscapeString(filePath);

        try {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, where, null, null);
            // Only an exact single match is used; zero rows, or several rows with this path, leave
            // the result at -1.
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                orientationId = cursor.getFloat(cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return orientationId;
    }

    public static int getStorageId(ContentResolver contentResolver, String path) {

        Cursor cursor = null;
        int storageId = 0;
        try {
            cursor = contentResolver.query(Uri.parse("content://media/external/object"),
                    new String[] {
                        "storage_id"
                    }, "_data=?", new String[] {
                        path
                    }, null);
            // When several objects share the path, the first row wins. No row, or any of the
            // caught exceptions, leaves storageId at 0.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                storageId = cursor.getInt(0);
            }
        } catch (IllegalStateException ex) {
            Log.w("[Photo Analyzer]", ex.getMessage());
        } catch (IllegalArgumentException ex) {
            Log.w("[Photo Analyzer]", ex);
        } catch (UnsupportedOperationException ex) {
            Log.w("[Photo Analyzer]", "external volume has already been unmounted");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return storageId;
    }

}
