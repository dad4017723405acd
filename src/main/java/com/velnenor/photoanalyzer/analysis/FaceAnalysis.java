package com.velnenor.photoanalyzer.analysis;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velnenor.android.hardware.FaceDetect;
import com.velnenor.android.hardware.FaceDetectPicture;
import com.velnenor.android.hardware.FaceDetectPicture.ClusteringData;
import com.velnenor.android.hardware.FaceDetectPicture.ClusteringResults;
import com.velnenor.android.hardware.FaceDetectPicture.FacialMetadataResults;
import com.velnenor.android.hardware.FaceDetectPicture.JpegFileInfo;
import com.velnenor.android.hardware.FaceDetectPicture.VerifyData;
import com.velnenor.android.hardware.FaceDetectPicture.VerifyResults;
import com.velnenor.android.hardware.FaceDetectPictureFacade;
import com.velnenor.android.hardware.FaceDetectPictureFacade.FaceDetectParamBase;
import com.velnenor.photoanalyzer.database.FaceDbAccessor;
import com.velnenor.photoanalyzer.database.FaceDbAccessor.VerifyDataEx;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionInternalStore;
import com.velnenor.photoanalyzer.util.Constants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Face Analysis class.
 */
public class FaceAnalysis {
    // Logging tag
    private static final String TAG = "[Photo Analyzer]FaceAnalysis";

    // Member variables
    private ContentResolver mResolver;
    /**
     * Used for every verify, verifyList and clustering call; it must be non-null before any method
     * other than the constructor runs.
     */
    private FaceDetectPicture mFaceDetect = null;

    /**
     * Constructor
     *
     * @param context            A Context
     * @param faceDetectPicture  A FaceDetectPicture instance
     */
    public FaceAnalysis(Context context, FaceDetectPicture faceDetectPicture) {
        mResolver = context.getContentResolver();
        mFaceDetect = faceDetectPicture;
    }

    /**
     * Detect face (image file version)
     *
     * @param orientation  Orientation
     * @param filePath     File path
     *
     * @return Face detect result
     */
    public FacialMetadataResults detectFace(int orientation, String filePath) {
        FacialMetadataResults resultObj = new FacialMetadataResults();

        // Get JpegFileInfo data
        JpegFileInfo jpegFileInfoObj = getJpegFileInfo(orientation, filePath);

        // Do face detection
        int makeFacialRet = mFaceDetect.makeFacialMetadata(jpegFileInfoObj, resultObj);
        // A non-zero library return and a successful run with zero faces are both reported as
        // null, so callers cannot tell them apart.
        if (makeFacialRet != 0 || resultObj.faceNum == 0) {
            // Do not find face
            resultObj = null;
        }

        return resultObj;
    }

    /**
     * Detect face (image data version)
     *
     * @param info  Param of image data
     *
     * @return Face detect result
     */
    public FacialMetadataResults detectFace(FaceDetectParamBase info) {
        FacialMetadataResults resultObj = new FacialMetadataResults();

        // Do face detection
        int makeFacialRet = FaceDetectPictureFacade.makeFacialMetadata(mFaceDetect,
                                                                       info, resultObj);
        // Same null contract as the file-path overload: null means an error or no face.
        if (makeFacialRet != 0 || resultObj.faceNum == 0) {
            // Do not find face
            resultObj = null;
        }

        return resultObj;
    }

    /**
     * Get Original Cluster ID
     *
     * @param newFaceVerifyDataList  New verify data list
     * @param comparedDataList       Verify data list for comparison
     *
     * @return Original Cluster ID
     */
    public int getOriginalClusterId(ArrayList<VerifyData> newFaceVerifyDataList,
                                   SparseArray<ArrayList<VerifyData>> comparedDataList) {
        // Get verify result list
        ClusteringData clusteringData = doVerifyList(newFaceVerifyDataList, comparedDataList);

        // Get Original Cluster ID
        return doClustering(clusteringData);
    }

    /**
     * Get Cluster ID using compare data from DB
     *
     * @param newFaceVerifyData  New verify data
     * @param faceId             Face ID
     * @param orgClusterId       Original cluster ID
     *
     * @return Cluster ID
     */
    public int getClusterId(VerifyData newFaceVerifyData,
                            long faceId, int orgClusterId) {
        // Stays 0 only when doVerify returns null, which happens when the compare-data query
        // fails. In every other case a real or newly allocated ID is returned.
        int setClusterId = 0;
        // Get verify result
        ClusteringData clusteringData = doVerify(newFaceVerifyData, faceId, orgClusterId);
        if (clusteringData != null) {
            // Get Cluster ID
            setClusterId = doAdjustClustering(clusteringData);
        }

        return setClusterId;
    }


    /**
     * Get Cluster ID using a verify data list
     *
     * @param newFaceVerifyData  New verify data
     * @param comparedDataList   Verify data list for comparison
     *
     * @return Cluster ID
     */
    public int getClusterId(VerifyData newFaceVerifyData,
                            ArrayList<VerifyData> comparedDataList) {
        int setClusterId = 0;
        // Get verify result
        ClusteringData clusteringData = doVerify(newFaceVerifyData, comparedDataList);
        if (clusteringData != null) {
            // Get Cluster ID
            setClusterId = doAdjustClustering(clusteringData);
        }

        return setClusterId;
    }

    /**
     * Get Cluster IDs and their scores
     *
     * @param newFaceVerifyData  New verify data
     * @param comparedDataList   Verify data list for comparison
     *
     * @return Cluster ID scores
     */
    public SparseIntArray getClusterIdScores(VerifyData newFaceVerifyData,
                            ArrayList<VerifyData> comparedDataList) {
        SparseIntArray clusterIdScores = new SparseIntArray();

        // Get verify result
        ClusteringData clusteringData = doVerify(newFaceVerifyData, comparedDataList);
        if (clusteringData == null) {
            return clusterIdScores;
        }

        // Find the highest verify score
        clusterIdScores = doAdjustClusteringWithScores(clusteringData);

        return clusterIdScores;
    }

    /**
     * Create JpegFileInfo instance
     *
     * @param orientation  Orientation
     * @param filePath     File path
     *
     * @return Created JpegFileInfo instance
     */
    private JpegFileInfo getJpegFileInfo(int orientation, String filePath) {
        JpegFileInfo jpegFileInfo = new JpegFileInfo();
        jpegFileInfo.pathName = filePath;

        // Set image rotation type
        jpegFileInfo.rotationType = FaceDetect.FACEDETECT_0DEGRREES;
        // Only exact multiples 90, 180 and 270 map to 1, 2 and 3. Any other value, including -90
        // or 360, falls back to 0 (no rotation).
        if (orientation == 90) {
            jpegFileInfo.rotationType = FaceDetect.FACEDETECT_90DEGRREES;
        } else if (orientation == 180) {
            jpegFileInfo.rotationType = FaceDetect.FACEDETECT_180DEGRREES;
        } else if (orientation == 270) {
            jpegFileInfo.rotationType = FaceDetect.FACEDETECT_270DEGRREES;
        }

        return jpegFileInfo;
    }

    /**
     * Do verify with DB query
     *
     * @param srcVerifyData  New verify data
     * @param faceId         Face ID
     * @param orgClusterId   Original cluster ID
     *
     * @return Verify result
     */
    private ClusteringData doVerify(VerifyData srcVerifyData, long faceId, int orgClusterId) {

        ClusteringData clusteringData = new ClusteringData();

        // Get compare data from DB
        StringBuilder selection = new StringBuilder();
        // Compares against other faces in the same original cluster that already have a non-zero
        // clustering ID. The face itself is excluded by _id.
        selection.append("_id" + " != ? "
                       + "AND "
                       + "original_clustering_id" + " = ? "
                       + "AND "
                       + "clustering_id" + " != ? ");
        String[] selectionValue = new String[3];
        selectionValue[0] = String.valueOf(faceId);
        selectionValue[1] = String.valueOf(orgClusterId);
        selectionValue[2] = String.valueOf(0);

        Cursor cursor = getCompareDataCursor(selection.toString(), selectionValue);
        if (cursor == null) {
            Log.e(TAG, " doVerify():Get compare data cursor is null");
            return null;
        }

        // Create new instance
        int compareFaceNum = cursor.getCount();
        List<Byte> verifyResults = new ArrayList<Byte>();
        List<Integer> clusterIds = new ArrayList<Integer>();

        // Counts how many faces per clustering ID have been scored so far. get() returns 0 for a
        // cluster not yet seen.
        SparseIntArray numOfclusterIdArray = new SparseIntArray();  // [cluster Id, number of cluster]

        // Compare with each face, at most 4 per cluster
        if (cursor.moveToFirst()) {
            int idxYaw = cursor.getColumnIndex("yaw");
            int idxFfv = cursor.getColumnIndex("ffv");
            int idxClusteringId = cursor.getColumnIndex("clustering_id");
            do {
                int realClusterId = cursor.getInt(idxClusteringId);
                int numOfclusterId = numOfclusterIdArray.get(realClusterId);
                // Rows arrive in descending _id order within a cluster, so the cap keeps the four
                // highest-_id faces of each cluster. A row with an empty feature vector does not
                // use up one of the four slots.
                if (numOfclusterId < 4) {
                    // Create new instance
                    VerifyResults verifyResultsObj = new VerifyResults();
                    VerifyData compareVerifyData = new VerifyData();

                    // Add verify data for comparison
                    compareVerifyData.yaw = cursor.getFloat(idxYaw);
                    compareVerifyData.featureVector = cursor.getBlob(idxFfv);

                    // Rows without a feature vector get neither a score nor a cluster entry, so
                    // verifyResults and clusterIds stay index-aligned.
                    if (compareVerifyData.featureVector != null
                            && compareVerifyData.featureVector.length > 0) {
                        // Do verify
                        mFaceDetect.verify(srcVerifyData, compareVerifyData, verifyResultsObj);
                        verifyResults.add(verifyResultsObj.similalityScore);
                        clusterIds.add(realClusterId);
                        numOfclusterIdArray.put(realClusterId, numOfclusterId + 1);
                    }
                }
            } while (cursor.moveToNext());
        }

        // Create verifyResults
        int index = 0;
        int verifySize = 0;
        if (verifyResults.size() > 0) {
            verifySize = verifyResults.size();
        }
        byte[] verifyArray = new byte[verifySize];
        Iterator<Byte> iterSimilarityScore = verifyResults.iterator();
        while (verifySize > 0 && iterSimilarityScore.hasNext()) {
            verifyArray[index] = iterSimilarityScore.next().byteValue();
            index++;
        }

        // Create clusteringResults
        index = 0;
        // One extra slot beyond the scores. It stays 0 and is the trailing entry that doClustering
        // reads as the new face's cluster.
        int[] idArray = new int[clusterIds.size() + 1];
        Iterator<Integer> iterClusterId = clusterIds.iterator();
        while (iterClusterId.hasNext()) {
            idArray[index] = iterClusterId.next().intValue();
            index++;
        }

        // Set result
        clusteringData.verifyResults = verifyArray;
        // Takes the full cursor row count, so it includes rows skipped by the per-cluster cap or
        // by an empty vector. It can therefore exceed verifyArray.length.
        clusteringData.faceNum = compareFaceNum;
        clusteringData.clusteringResults = idArray;

        // Reached only after the loop. The early null return above happens before any cursor
        // exists.
        cursor.close();

        return clusteringData;
    }

    /**
     * Do verify with a verify data list
     *
     * @param newFaceVerify    New verify data
     * @param comparisonFaces  Verify data list for comparison
     *
     * @return Verify result
     */
    private ClusteringData doVerify(VerifyData newFaceVerify,
                                    ArrayList<VerifyData> comparisonFaces) {
        ClusteringData clusteringData = new ClusteringData();

        // With a null or empty list the returned ClusteringData is left unfilled rather than null,
        // so callers' null checks do not catch this case.
        if (comparisonFaces != null && comparisonFaces.size() > 0) {
            int compareFaceNum = comparisonFaces.size();

            byte[] verifyResults = new byte[compareFaceNum];
            // Sized one past the face count, leaving the last slot 0 in the same layout as the
            // DB-based overload. Only element 0 is type-checked below; the cast inside the loop
            // assumes every element is a VerifyDataEx.
            int[] clusteringResults = new int[compareFaceNum + 1];

            // Are they VerifyDataEx instances ?
            if (!(comparisonFaces.get(0) instanceof VerifyDataEx)) {
                throw new IllegalArgumentException();
            }

            for (int i = 0; i < compareFaceNum; i++) {
                // Create new instance
                VerifyResults result = new VerifyResults();
                VerifyData comparisonFace = comparisonFaces.get(i);

                // Verify new face with compare face
                mFaceDetect.verify(newFaceVerify, comparisonFace, result);
                verifyResults[i] = result.similalityScore;
                clusteringResults[i] = ((VerifyDataEx)comparisonFace).clusteringId;
            }

            // Add result
            clusteringData.faceNum = compareFaceNum;
            clusteringData.clusteringResults = clusteringResults;
            clusteringData.verifyResults = verifyResults;
        }

        return clusteringData;
    }

    /**
     * Do verifyList (for Original Cluster ID)
     *
     * @param newFaceVerifyData  New verify data
     * @param comparedDataList   Verify data list for comparison
     *
     * @return Verify result
     */
    private ClusteringData doVerifyList(ArrayList<VerifyData> newFaceVerifyData,
                                        SparseArray<ArrayList<VerifyData>> comparedDataList) {
        ClusteringData clusteringData = new ClusteringData();

        int clusterNum = 0;
        ArrayList<Byte> verifyResults  = new ArrayList<Byte>();
        ArrayList<Integer> clusterIds = new ArrayList<Integer>();

        // Do verify
        for (int i = 0; i < comparedDataList.size(); i++) {
            int index = comparedDataList.keyAt(i);
            ArrayList<VerifyData> comparedData = comparedDataList.get(index);

            // faceNum counts every key in comparedDataList, while scores and IDs hold only
            // non-empty clusters. With keys {3: empty, 5: two faces}, faceNum is 2 and there is
            // one score, for ID 5.
            if (comparedData == null || comparedData.size() <= 0) {
                // Empty cluster is counted but not verified
                clusterNum++;
                continue;
            }

            // Create new instance
            VerifyResults result = new VerifyResults();

            // Do verify list
            mFaceDetect.verifyList(newFaceVerifyData, comparedData, result);
            verifyResults.add(result.similalityScore);
            clusterIds.add (index);

            clusterNum++;
        }

        // Create verifyResults
        int verifySize = 0;
        int index = 0;
        if (verifyResults.size() > 0) {
            verifySize = verifyResults.size();
        }
        byte[] verifyArray = new byte[verifySize];
        Iterator<Byte> iterSimilarityScore = verifyResults.iterator();
        while(verifySize > 0 && iterSimilarityScore.hasNext()) {
            verifyArray[index] = iterSimilarityScore.next().byteValue();
            index++;
        }

        // Create clusteringResults
        index = 0;
        // Extra trailing slot left 0. doClustering treats the last entry of the library's output
        // as the new face's cluster.
        int[] idArray = new int[clusterIds.size() + 1];
        Iterator<Integer> iterClusterId  = clusterIds.iterator();
        while(iterClusterId.hasNext() ) {
            idArray[index] = iterClusterId.next().intValue();
            index++;
        }

        clusteringData.verifyResults = verifyArray;
        clusteringData.faceNum = clusterNum;
        clusteringData.clusteringResults = idArray;

        return clusteringData;
    }

    /**
     * Do clustering (for Original Cluster ID)
     *
     * @param clusteringData  Clustering data
     *
     * @return Original Cluster ID
     */
    private int doClustering(ClusteringData clusteringData) {
        int setClusterId = 0;

        // Only a null argument skips allocation and returns 0. Any non-null data ends with either
        // an existing cluster or a freshly allocated original clustering ID.
        if (clusteringData != null) {
            // Create new instance
            ClusteringResults result = new ClusteringResults();

            // Do clustering
            mFaceDetect.clustering(clusteringData, result);

            if (result.clusteringResults != null) {
                // The last entry is the cluster of the new face
                int libClusterId = result.clusteringResults[result.clusteringResults.length - 1];
                // The library's label for the new face is adopted only when at least one existing
                // entry carries the same label. If no entry matches, the label is discarded and a
                // new ID is allocated.
                for (int i = 0; i < result.clusteringResults.length - 1; i++) {
                    if (libClusterId == result.clusteringResults[i]) {
                        setClusterId = libClusterId;
                        break;
                    }
                }
            }

            // A matched label of 0 is also treated as "no match".
            if (setClusterId == 0 ) {
                setClusterId = FaceDbAccessor.getNewOriginalClusteringId(mResolver);
            }

        }

        return setClusterId;
    }

    /**
     * Do clustering
     *
     * @param clusteringData  Clustering data
     *
     * @return Cluster ID
     */
    private int doAdjustClustering(ClusteringData clusteringData) {
        int setClusterId = 0;

        if (clusteringData != null) {

            // Find the highest verify score
            int similarityScore = Constants.SIMILARITY_SCORE_MIN;
            // No minimum score is applied: the highest score wins however low it is. Ties keep the
            // earlier entry, and scores of -100 or below can never be chosen.
            for (int i = 0; i < clusteringData.verifyResults.length; i++) {

                int compareSimilarityScore
                    = clusteringData.verifyResults[i];

                if (compareSimilarityScore > similarityScore) {
                    similarityScore = compareSimilarityScore;
                    setClusterId = clusteringData.clusteringResults[i];
                }
            }

            // Reached when there are no scores, or when the best entry's cluster is 0. The DB
            // query excludes clustering_id 0, so for that path this means no scores.
            if (setClusterId == 0) {
                setClusterId = FaceDbAccessor.getNewClusteringId(mResolver);
            }

        }

        return setClusterId;
    }

    /**
     * Do clustering with cluster ID scores
     *
     * @param clusteringData  Clustering data
     *
     * @return Cluster ID scores
     */
    private SparseIntArray doAdjustClusteringWithScores(ClusteringData clusteringData) {
        int setClusterId = 0;

        SparseIntArray clusterIdScores = new SparseIntArray();

        if (clusteringData != null) {

            // Find the highest verify score
            int similarityScore = Constants.SIMILARITY_SCORE_MIN;
            // Records each new running maximum, not only the final one. With scores [10, 5, 30]
            // for clusters [7, 8, 9], the result is {7: 10, 9: 30}. The largest value marks the
            // best cluster.
            for (int i = 0; i < clusteringData.verifyResults.length; i++) {

                int compareSimilarityScore
                    = clusteringData.verifyResults[i];

                if (compareSimilarityScore > similarityScore) {
                    similarityScore = compareSimilarityScore;
                    setClusterId = clusteringData.clusteringResults[i];
                    // A cluster that becomes the running maximum again overwrites its earlier
                    // score.
                    clusterIdScores.put(setClusterId, similarityScore);
                }
            }

            // If no scores exist, the new ID is stored with -100. If the best cluster was 0, the
            // array holds both 0 and the new ID with the same score.
            if (setClusterId == 0) {
                setClusterId = FaceDbAccessor.getNewClusteringId(mResolver);
                clusterIdScores.put(setClusterId, similarityScore);
            }

        }

        return clusterIdScores;
    }

    /**
     * Get compare data cursor from DB
     *
     * @param selection        Selection
     * @param selectionValues  Value array for selection
     *
     * @return Cursor for compare data
     */
    private Cursor getCompareDataCursor(String selection,
                                        String[] selectionValues) {
        Cursor cursor = null;

        // Sort condition
        StringBuilder sortOrder = new StringBuilder();
        // The descending _id order is what lets the per-cluster cap in doVerify keep the newest
        // faces first.
        sortOrder.append("original_clustering_id"
                + " ASC, "
                + "_id"
                + " DESC ");

        String[] projection = {
                "yaw",                     // 0
                "ffv",                     // 1
                "clustering_id",           // 2
                "original_clustering_id"   // 3
        };
        // Any query exception is turned into null, which doVerify logs and propagates as a null
        // ClusteringData.
        try {
            cursor = mResolver.query(FaceRecognitionInternalStore.Images.FaceMetadata.CONTENT_URI,
                                     projection,
                                     selection,
                                     selectionValues,
                                     sortOrder.toString());
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        }

        return cursor;
    }
}
