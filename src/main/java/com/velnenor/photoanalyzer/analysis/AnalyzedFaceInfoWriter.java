package com.velnenor.photoanalyzer.analysis;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.velnenor.android.hardware.FaceDetect;
import com.velnenor.android.hardware.FaceDetectPicture;
import com.velnenor.photoanalyzer.database.FaceMetadataItem;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionInternalStore;

import java.util.ArrayList;

/**
 * Saves face analysis results into the face recognition DB.
 */
public class AnalyzedFaceInfoWriter {

    private ContentResolver mResolver;

    public AnalyzedFaceInfoWriter(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * Save detect done.
     * @param statusId _id of the target's metadata status row
     */
    public void saveDetectDone(long statusId) {
        // The row is chosen by the status row id appended to the URI, with no selection. The status
        // moves to 1 here and to 2 after clustering. The updated row count is ignored.
        Uri metaStatusUri = ContentUris.withAppendedId(
                FaceRecognitionInternalStore.Images.MetadataStatus.CONTENT_URI, statusId);

        ContentValues values = new ContentValues();
        // 1: face detection done
        values.put("status", FaceRecognitionInternalStore.Images.MetadataStatus.FACE_DETECT_DONE);

        mResolver.update(metaStatusUri, values, null, null);
    }

    /**
     * Save clustering done.
     * @param statusId _id of the target's metadata status row
     */
    public void saveClusteringDone(long statusId) {
        Uri metaStatusUri = ContentUris.withAppendedId(
                FaceRecognitionInternalStore.Images.MetadataStatus.CONTENT_URI, statusId);

        ContentValues values = new ContentValues();
        // 2: clustering done
        values.put("status", FaceRecognitionInternalStore.Images.MetadataStatus.FACE_CLUSTERING_DONE);

        mResolver.update(metaStatusUri, values, null, null);
    }

    /**
     * Save original clustering id to DB.
     * @param id face metadata id
     * @param clusterId of clustering mgr
     */
    public void saveOriginalClusterId(int id, int clusterId) {
        Uri faceMetaUri = ContentUris.withAppendedId(
                FaceRecognitionInternalStore.Images.FaceMetadata.CONTENT_URI, id);

        ContentValues values = new ContentValues();
        values.put("original_clustering_id", clusterId);

        mResolver.update(faceMetaUri, values, null, null);
    }

    /**
     * Save clustering id to DB.
     * @param id face metadata id
     * @param clusterId of clustering mgr
     */
    public void saveClusterId(int id, int clusterId) {
        Uri faceMetaUri = ContentUris.withAppendedId(
                FaceRecognitionInternalStore.Images.FaceMetadata.CONTENT_URI, id);

        ContentValues values = new ContentValues();
        values.put("clustering_id", clusterId);

        mResolver.update(faceMetaUri, values, null, null);
    }

    /**
     * Save FacialMetadataResults to DB.
     * @param metadata result of metadata
     * @param imageId target image_id
     * @return array of saved information
     */
    public ArrayList<FaceMetadataItem> saveFaceMetadata(FaceDetectPicture.FacialMetadataResults metadata, long imageId) {

        ArrayList<FaceMetadataItem> resultDatas = new ArrayList<FaceMetadataItem>();

        int face_num = metadata.faceNum;
        ContentValues values = new ContentValues();
        // The loop runs up to faceNum rather than faceData.length, so faceData must hold at least
        // faceNum entries.
        for (int index = 0; index < face_num; index++) {
            FaceDetectPicture.FacialMetadataResults.FaceData data = metadata.faceData[index];
            // Faces with an error or a bad rectangle are skipped. The returned list can therefore
            // be shorter than faceNum and is not index-aligned with faceData.
            if ((data.errorInformation != 0) || !isValidRectangle(data.position))
                continue;
            // One ContentValues is reused for every face and cleared before each insert.
            values.clear();
            values.put("image_id", imageId);
            values.put("pos_x", data.position.x);
            values.put("pos_y", data.position.y);
            values.put("yaw", data.yaw);
            values.put("ffv", data.featureVectore);
            values.put("smile", data.smileScore);
            values.put("width", data.position.width);
            values.put("height", data.position.height);
            values.put("is_identified", 0);

            Uri uri = mResolver.insert(FaceRecognitionInternalStore.Images.FaceMetadata.CONTENT_URI, values);
            FaceMetadataItem newMeta = new FaceMetadataItem();
            // Takes the row id from the last path segment of the returned URI. A null URI or a
            // non-numeric segment throws here, which stops the remaining faces while rows already
            // inserted stay.
            newMeta.id = Integer.parseInt(uri.getLastPathSegment());
            newMeta.image_id = imageId;
            newMeta.yaw = data.yaw;
            // Cloned so the returned item does not share the feature vector array with the
            // detection result.
            newMeta.ffv = data.featureVectore.clone();
            resultDatas.add(newMeta);
        }

        return resultDatas;
    }

    /**
     * x and y may be 0, but width and height must be positive. For example, (0, 0, 10, 10) is
     * accepted and (5, 5, 0, 10) is rejected.
     */
    private boolean isValidRectangle(FaceDetect.Rect rect) {
        boolean isValidRectangle = false;
        if ((rect.x >= 0) && (rect.y >= 0)
                && (rect.width > 0) && (rect.height > 0)) {
            isValidRectangle = true;
        }
        return isValidRectangle;
    }

}
