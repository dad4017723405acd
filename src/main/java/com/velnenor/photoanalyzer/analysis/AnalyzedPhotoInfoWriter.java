/*
 * Replaces the stored extra-information row for one image through the accessor class and the
 * context's content resolver. It deletes rows by image id, then inserts a new row built from the
 * item's fields and the metadata bytes; failures are only logged.
 */
package com.velnenor.photoanalyzer.analysis;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.velnenor.photoanalyzer.database.ImageExtraDbAccessor;
import com.velnenor.photoanalyzer.database.ImageInfoItem;

/**
 * Saves information of analyzed photo into DB.
 */
public class AnalyzedPhotoInfoWriter {

    private static final String TAG = "[Photo Analyzer]AnalyzedPhotoInfoWriter";

    private ContentResolver mResolver;

    public AnalyzedPhotoInfoWriter(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * Save the image information into DB.
     * @param imageInfo information of the image
     * @param extraInfo MetaData of result.
     */
    public void saveImagesInfo(ImageInfoItem imageInfo, byte[] extraInfo) {
        // Deleting first keeps one row per image when an image is analyzed again. A negative
        // result is logged as a warning and does not stop the insert.
        int result = ImageExtraDbAccessor.deleteImages(mResolver, imageInfo.imageId);
        if (result < 0) {
            Log.w(TAG, "deleteImages =" + result);
        }
        ContentValues values = new ContentValues();
        values.put("image_id", imageInfo.imageId);
        values.put("_data", imageInfo.path);
        values.put("datetaken", imageInfo.dateTaken);
        values.put("latitude", imageInfo.latitude);
        values.put("longitude", imageInfo.longitude);
        values.put("orientation", imageInfo.orientation);
        values.put("date_modified", imageInfo.dateModified);
        values.put("meta_data", extraInfo);

        // A null URI means no row was created, but the method returns nothing either way, so
        // callers cannot tell that the save failed.
        Uri insertUri = ImageExtraDbAccessor.insertImages(mResolver, values);
        if (insertUri == null) {
            Log.w(TAG, "insertImages uri is null.");
        }
    }

}
