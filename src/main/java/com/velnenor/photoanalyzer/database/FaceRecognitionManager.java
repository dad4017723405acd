/*
 * Helpers over one image metadata status table at
 * FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI. Every call goes through DatabaseUtil, so
 * provider failures show up as 0, null or an empty list rather than exceptions. Reads return raw
 * cursors, single ids or ImageInfoCache lists. Writes are done by filling ContentValues from an
 * ImageMediaColumns and then updating rows matched by path and orientation.
 */
package com.velnenor.photoanalyzer.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.photoanalyzer.lib.PaCommonSequence;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;
import com.velnenor.photoanalyzer.storage.StorageManagerIf;
import com.velnenor.photoanalyzer.storage.StorageUtilityBase;
import com.velnenor.photoanalyzer.storage.StorageUtilityImp;
import com.velnenor.photoanalyzer.util.FaceUtils;
import com.velnenor.photoanalyzer.util.PaUtils;

import java.util.ArrayList;

public class FaceRecognitionManager {
    private static final String TAG = "[Photo Analyzer]FaceRecognitionManager";
    private static final boolean DEBUG = false;

    private static final Uri URI_IMAGE_METADATA_STATUS =
            FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI;

    /**
     * getMediaStatusUsbdiskList looks up all four of these columns by name, so removing one would
     * make getColumnIndexOrThrow throw there.
     */
    private static final String[] PROJECTIONS_MEDIA_STATUS = {
            "image_id",
            "_data",
            "date_modified",
            "orientation"
    };

    private static final String[] BASE_ID = {"_id"};

    /**
     * The clause is passed as raw SQL with no selection arguments. The return value is the deleted
     * row count, or 0 on a caught failure.
     */
    public static int deleteImageMetadataStatus(ContentResolver resolver, String whereClause) {
        return DatabaseUtil.delete(resolver, URI_IMAGE_METADATA_STATUS,
                whereClause, null);
    }

    public static Cursor getImageMetadataStatusCursor(ContentResolver resolver, String selection) {
        return DatabaseUtil.query(resolver,
                URI_IMAGE_METADATA_STATUS, PROJECTIONS_MEDIA_STATUS,
                selection, null, null);
    }

    /**
     * Returns the _id of the first row whose image_id matches, or 0 when there is no row or the
     * query failed. For imageId 42 the selection is "image_id = 42".
     */
    public static long getImageMetadataStatusId(ContentResolver resolver, long imageId) {
        long imageMetadataStatusId = 0;
        String selection = "image_id = " + imageId;

        Cursor cursor = DatabaseUtil.query(resolver,
                URI_IMAGE_METADATA_STATUS, BASE_ID,
                selection, null, null);

        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the provider leaves out
            // _id, and nothing here catches it.
            int columnId =
                    cursor.getColumnIndexOrThrow("_id");
            if (cursor.moveToFirst()) {
                imageMetadataStatusId = cursor.getLong(columnId);
            }
            cursor.close();
        }

        return imageMetadataStatusId;
    }

    /**
     * Builds one ImageInfoCache for each status row on the USB storage, with identity computed by
     * PaUtils from orientation and path. If the query fails, the result is an empty list, never
     * null.
     */
    public static ArrayList<PaCommonSequence.ImageInfoCache> getMediaStatusUsbdiskList(Context ctx) {
        ArrayList<PaCommonSequence.ImageInfoCache> arr =
                new ArrayList<PaCommonSequence.ImageInfoCache>();

        ContentResolver resolver = ctx.getContentResolver();
        StorageUtilityBase storageUtil = new StorageUtilityImp(ctx);
        int storageId = storageUtil.getStorageId(StorageManagerIf.StorageType.EXTERNAL_USB);
        // The storage id is concatenated into the SQL; if getStorageId returned 5, the selection
        // would be "storage_id == 5".
        String selection = "storage_id == "
                + storageId;
        Cursor cursor = getImageMetadataStatusCursor(resolver, selection);
        if (cursor != null) {
            int columnImageId =
                    cursor.getColumnIndexOrThrow("image_id");
            int columnPath =
                    cursor.getColumnIndexOrThrow("_data");
            int columnDateModified =
                    cursor.getColumnIndexOrThrow(
                            "date_modified");
            int columnOrientation =
                    cursor.getColumnIndexOrThrow(
                            "orientation");

            while (cursor.moveToNext()) {
                PaCommonSequence.ImageInfoCache infoCache = new PaCommonSequence.ImageInfoCache();
                infoCache.imageId = cursor.getLong(columnImageId);
                infoCache.path = cursor.getString(columnPath);
                // date_modified is read as an int here, even though ImageMediaColumns holds it as
                // a long.
                infoCache.dateModified = cursor.getInt(columnDateModified);
                infoCache.orientation = cursor.getInt(columnOrientation);
                infoCache.identity =
                        PaUtils.calculateIdentity(infoCache.orientation, infoCache.path);
                arr.add(infoCache);
            }
            cursor.close();
        }

        return arr;
    }

    /**
     * Only fills values and writes nothing to the provider. A null values returns at once.
     * imageColumns is not checked for null. storage_id is not copied from a field but derived from
     * the file path by FaceUtils.
     */
    public static void setContentValuesImageMetadataStatus(ContentResolver resolver,
            ContentValues values, ImageMediaColumns imageColumns) {
        if (values == null) {
            return;
        }

        values.put("image_id", imageColumns.mId);
        values.put("_data", imageColumns.mData);
        values.put(
                "storage_id",
                FaceUtils.getStorageId(resolver, imageColumns.mData));
        values.put("size", imageColumns.mSize);
        values.put("datetaken", imageColumns.mDatetaken);
        values.put(
                "date_modified",
                imageColumns.mDateModified);
        values.put("orientation",
                imageColumns.mOrientation);
    }

    /**
     * Matches rows by orientation and path. The path is bound as a selection argument, while the
     * orientation is concatenated in. For orientation 90 the clause is "orientation = 90 AND _data
     * = ? " with the path in whereArgs.
     */
    public static int updateImageMetadataStatus(ContentResolver resolver, ContentValues values,
            String path, int orientation) {
        String whereClause = "orientation = "
                + orientation + " AND " + "_data"
                + " = ? ";
        String[] whereArgs = new String[] {
                path
        };

        return updateImageMetadataStatus(resolver, values, whereClause, whereArgs);
    }

    private static int updateImageMetadataStatus(ContentResolver resolver, ContentValues values,
            String where, String[] selectionArgs) {

        return DatabaseUtil.update(resolver, URI_IMAGE_METADATA_STATUS, values, where,
                selectionArgs);
    }
}
