/*
 * Static helpers that allocate new clustering IDs and rewrite similarity_score rows when a face
 * moves between clusters. Each score update first gathers the _IDs of the faces in a cluster as a
 * comma-separated string through getFacemetadataIds. updateSimilarityScore then sets the score on
 * every pair row that links the moved face with those faces, in both the src and cmp directions.
 * Pairs inside the cluster get the maximum score and, when requested, pairs outside it get the
 * minimum. mError is a single static field: public methods reset it to 1 and a null query cursor
 * sets it to 100, so it should be read right after the call it reports on.
 */
package com.velnenor.photoanalyzer.lib.face;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.photoanalyzer.lib.PaSequence;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

public final class FrSimilarityScoreUtils {

    /**
     * There is one value for the whole process, so whichever call resets or sets it last wins.
     */
    private static int mError = PaSequence.Error.NO_ERROR;

    /**
     * Symmetric bounds: the maximum is written for pairs in the same cluster and the minimum for
     * pairs placed outside it.
     */
    private final static float SIMILARITY_SCORE_MIN = -45.66f;
    private final static float SIMILARITY_SCORE_MAX = 45.66f;
    private final static Uri mSimilarityScoreUri = FaceRecognitionStore.Images.SimilarityScore.CONTENT_URI;

    /**
     * Returns the error status code.
     *
     * @return Returns the error status code.
     */
    public static int getError() {
        return mError;
    }

    /**
     * Gets the maximum similarity Score.
     *
     * @return Maximum similarity score
     */
    public static float getMaxSimilarityScore() {
        return SIMILARITY_SCORE_MAX;
    }

    /**
     * Gets the minimum similarity Score.
     *
     * @return Minimum similarity score
     */
    public static float getMinSimilarityScore() {
        return SIMILARITY_SCORE_MIN;
    }

    /**
     * Gets an id of a new cluster.
     *
     * @param aResolver ContentResolver
     * @return id
     */
    public static long getNewClusteringId(final ContentResolver aResolver) {

        mError = PaSequence.Error.NO_ERROR;

        long new_clustering_id = 0;
        String[] projections = {
                FaceRecognitionStore.Images.FaceMetadata.CLUSTERING_ID
        };
        // Sorting clustering_id in descending order puts the largest existing ID in the first row,
        // so the new ID is that value plus one. Example: IDs 3, 7 and 5 put 7 first and return 8.
        String sortOrder = FaceRecognitionStore.Images.FaceMetadata.CLUSTERING_ID + " DESC";
        Cursor cursor = null;

        try {
            // query clustering_id of all face metadata in descending order.
            cursor = aResolver.query(FaceRecognitionStore.Images.FaceMetadata.CONTENT_ALL_URI, projections, null,
                    null, sortOrder);
            if (cursor == null) {
                mError = PaSequence.Error.INTERNAL_CURSOR_NULL;
                // 0 is returned only on a failed query, since a successful query always yields at
                // least 1.
                return 0;
            }

            if (cursor.moveToFirst()) {
                // get last id.
                new_clustering_id = cursor.getLong(cursor
                        .getColumnIndex(FaceRecognitionStore.Images.FaceMetadata.CLUSTERING_ID));
                // increment.
                new_clustering_id++;
            } else {
                // With no face metadata at all, numbering starts at 1.
                new_clustering_id = 1;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return new_clustering_id;
    }

    /**
     * Updates similarity_score form one to another.
     * @param aResolver resolver
     * @param aTargetFaceMetadataId target face metadata id
     * @param aTargetClusteringId target cluster id
     * @return true if success, otherwise false.
     */
    public static boolean updateSimilarityScore_FromSpecifiedToAnother(ContentResolver aResolver,
            long aTargetFaceMetadataId, long aTargetClusteringId)
    {
        mError = PaSequence.Error.NO_ERROR;
        boolean result = false;
        String faceMetadataIdsOfSameClustering = getFacemetadataIds(aResolver, aTargetClusteringId);

        // null means the query failed. An empty string, from a cluster with no faces, still
        // returns true, but updateSimilarityScore then writes nothing.
        if (faceMetadataIdsOfSameClustering != null) {
            // The face ends up scoring max against every member of the target cluster and min
            // against every face outside it. IN and NOT IN select disjoint rows, so the two calls
            // do not overwrite each other.
            updateSimilarityScore(aResolver, aTargetFaceMetadataId,
            faceMetadataIdsOfSameClustering, getMaxSimilarityScore(), false);
            updateSimilarityScore(aResolver, aTargetFaceMetadataId,
            faceMetadataIdsOfSameClustering, getMinSimilarityScore(), true);
            result = true;
        }

        return result;
    }

    /**
     * Updates similarity_score form specified cluster to unknown cluster.
     * @param aResolver resolver
     * @param aTargetFaceMetadataId target face metadata id
     * @param aOldClusteringId cluster id
     * @return true if success, otherwise false.
     */
    public static boolean updateSimilarityScore_FromSpecifiedToUnknown(ContentResolver aResolver,
            long aTargetFaceMetadataId, long aOldClusteringId)
    {
        mError = PaSequence.Error.NO_ERROR;
        boolean result = false;

        String faceMetadataIdsOfSameClustering = getFacemetadataIds(aResolver, aOldClusteringId);
        // Only pairs with the old cluster's current members are lowered to min. Pairs with faces
        // outside that cluster keep their scores, and no max is written because the face joins no
        // cluster.
        if (faceMetadataIdsOfSameClustering != null) {
            updateSimilarityScore(aResolver, aTargetFaceMetadataId,
            faceMetadataIdsOfSameClustering, getMinSimilarityScore(), false);
            result = true;
        }

        return result;
    }

    /**
     * Updates similarity_score form unknown to another.
     * @param aResolver resolver
     * @param aTargetFaceMetadataId target face metadata id
     * @param aTargetClusteringId target cluster id
     * @return true if success, otherwise false.
     */
    public static boolean updateSimilarityScore_FromUnknownToAnother(ContentResolver aResolver,
            long aTargetFaceMetadataId, long aTargetClusteringId)
    {
        mError = PaSequence.Error.NO_ERROR;
        boolean result = false;

        String faceMetadataIdsOfSameClustering = getFacemetadataIds(aResolver, aTargetClusteringId);
        // Performs the same two updates as updateSimilarityScore_FromSpecifiedToAnother, since
        // only the target cluster's members need to be looked up here.
        if (faceMetadataIdsOfSameClustering != null) {
            updateSimilarityScore(aResolver, aTargetFaceMetadataId,
            faceMetadataIdsOfSameClustering, getMaxSimilarityScore(), false);
            updateSimilarityScore(aResolver, aTargetFaceMetadataId,
            faceMetadataIdsOfSameClustering, getMinSimilarityScore(), true);
            result = true;
        }

        return result;
    }

    private static String getFacemetadataIds(final ContentResolver aResolver, long aClusteringId)
    {
        String[] projections = {
                FaceRecognitionStore.Images.FaceMetadata._ID
        };
        String sortOrder = null;
        // The selection is built by concatenating the numeric ID, so it matches rows whose
        // clustering_id equals aClusteringId.
        String selection = FaceRecognitionStore.Images.FaceMetadata.CLUSTERING_ID + "=" + aClusteringId;
        Cursor cursor = null;
        boolean needComma = false;
        long id = 0;
        StringBuilder sb = new StringBuilder();

        try {
            // query face metadata ids that belong to the cluster.
            cursor = aResolver.query(FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI, projections, selection,
                    null, sortOrder);
            if (cursor == null) {
                mError = PaSequence.Error.INTERNAL_CURSOR_NULL;
                return null;
            }
            // An empty cluster yields an empty string, which callers treat differently from the
            // null returned on a failed query.
            if (cursor.getCount() <= 0) {
                return sb.toString();
            }

            if (cursor.moveToFirst()) {
                int indexID = cursor.getColumnIndex(FaceRecognitionStore.Images.FaceMetadata._ID);
                do {

                    // needComma puts a comma before every ID except the first. Example: rows 4, 9
                    // and 12 give "4,9,12".
                    if (needComma) {
                        sb.append(",");
                    }

                    id = cursor.getLong(indexID);
                    sb.append(id);

                    needComma = true;
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return sb.toString();
    }

    private static void updateSimilarityScore(final ContentResolver aResolver, long aTargetFaceMetadataId,
            String aFaceMetadataIdsOfSameClustering, float aValue, boolean aNot)
    {
        String selection = null;
        StringBuilder sb = new StringBuilder();

        // An empty ID list skips both updates, so with aNot true the faces outside an empty
        // cluster keep their old scores.
        if (aFaceMetadataIdsOfSameClustering.length() > 0) {

            ContentValues values = new ContentValues();
            values.put(FaceRecognitionStore.Images.SimilarityScoreColumns.SIMILARITY_SCORE, aValue);

            // Two updates are needed because a pair may be stored with the moved face as either
            // src_face_id or cmp_face_id. Example: target 5 with IDs "4,9" and aNot false gives
            // src_face_id=5 AND cmp_face_id IN (4,9).
            sb.append(FaceRecognitionStore.Images.SimilarityScoreColumns.SRC_FACE_ID);
            sb.append("=");
            sb.append(aTargetFaceMetadataId);
            sb.append(" AND ");
            sb.append(FaceRecognitionStore.Images.SimilarityScoreColumns.CMP_FACE_ID);
            if (aNot) {
                sb.append(" NOT IN (");
            } else {
                sb.append(" IN (");
            }
            sb.append(aFaceMetadataIdsOfSameClustering);
            sb.append(")");
            selection = sb.toString();

            // update similar score value where source id column is target face metadata id
            // and compare id column is (or is not) one of the given face metadata ids.
            aResolver.update(mSimilarityScoreUri, values, selection, null);

            // The same builder is reused for the mirror selection, which for the example above is
            // cmp_face_id=5 AND src_face_id IN (4,9).
            sb.delete(0, sb.length());

            sb.append(FaceRecognitionStore.Images.SimilarityScoreColumns.CMP_FACE_ID);
            sb.append("=");
            sb.append(aTargetFaceMetadataId);
            sb.append(" AND ");
            sb.append(FaceRecognitionStore.Images.SimilarityScoreColumns.SRC_FACE_ID);
            if (aNot) {
                sb.append(" NOT IN (");
            } else {
                sb.append(" IN (");
            }
            sb.append(aFaceMetadataIdsOfSameClustering);
            sb.append(")");
            selection = sb.toString();

            // update similar score value where compare id column is target face metadata id
            // and source id column is (or is not) one of the given face metadata ids.
            aResolver.update(mSimilarityScoreUri, values, selection, null);
        }
    }

}
