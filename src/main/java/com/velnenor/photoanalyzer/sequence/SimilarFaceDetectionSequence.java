/*
 * Finds unnamed faces that resemble a caller's selected faces, one step per doNext call, and
 * reports each similar group through the request's remote callback. start(RequestParameter)
 * prepares a shared face detector and two empty result lists, then points the state machine at the
 * divide step. Each later doNext runs one step: read and partition face rows from the content
 * provider, group them into runs of equal clustering id, then compare one selected group against
 * one unknown group per call until the unknown groups run out. The instance fields carry this
 * state between calls, so start must come before doNext, and release drops the state and marks the
 * sequence complete.
 */
package com.velnenor.photoanalyzer.sequence;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.velnenor.android.hardware.FaceDetectPicture;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionInternalStore;
import com.velnenor.photoanalyzer.service.IRemoteSimilarFaceCallback;

import java.util.ArrayList;
import java.util.Iterator;

public class SimilarFaceDetectionSequence extends Sequence {
    private static final String TAG = "[Photo Analyzer][SimilarFaceDetectionSequence]";

    /**
     * Values of mNextMode; doNext dispatches on it, and each step method sets the next one.
     */
    private static final int INITIAL_STATE = 1;
    private static final int DIVIDE_FACE_DATA = 2;
    private static final int MAKE_CLUSTERID_GROUP = 3;
    private static final int SEARCH_SIMILAR_FACE = 4;
    private static final int END_STATE = 5;

    /**
     * Minimum similalityScore from verifyList at which an unknown group counts as similar; the
     * test is inclusive, so a score of exactly 2 matches.
     */
    private static final int SIMILAR_FACE_THRESHOLD = 2;

    /**
     * Columns read per face row; readFaceData looks each one up by name, so this list and those
     * lookups must name the same columns.
     */
    private static final String[] PROJECTION_FACEDATA = {
            "_id",
            "yaw",
            "original_clustering_id",
            "ffv"
    };
    /**
     * makeClusterIdGroup starts a new group whenever original_clustering_id changes, so it depends
     * on this ordering; unsorted rows would split one cluster into several groups.
     */
    private static final String SORT_ORDER_FACEDATA = "original_clustering_id ASC, _id ASC";

    /**
     * Static, so the detector started by the first successful start(RequestParameter) is reused by
     * every later instance rather than started again.
     */
    private static FaceDetectPicture sFaceDetect = null;

    /**
     * Stays INITIAL_STATE until start(RequestParameter) runs, so a doNext before that only reports
     * NOT_START.
     */
    private int mNextMode = INITIAL_STATE;
    private int mStatus = Status.INTERMEDIATE;
    /**
     * Filled by divideFaceData in the order of mAllUnnamedFaceDataList, which is the cursor's sort
     * order.
     */
    private ArrayList<FaceData> mUnknownFaceDataList = null;
    private ArrayList<FaceData> mSelectFaceDataList = null;
    /**
     * Holds every matching provider row; divideFaceData queries the provider only while this is
     * null.
     */
    private ArrayList<FaceData> mAllUnnamedFaceDataList = null;
    private RequestParameter mPaRequestParameter = null;

    /**
     * Selected faces grouped by clustering id, and unknown faces grouped the same way with their
     * face ids; both are built by makeClusterIdGroup.
     */
    private ArrayList<ArrayList<FaceDetectPicture.VerifyData>> mSrcDataList = null;
    private ArrayList<FaceDataList> mCmpDataList = null;
    /**
     * mCmpVerifyData and mSrcVerifyData are the pair the next searchSimilarFace call compares, and
     * these iterators yield the pairs after it.
     */
    private Iterator<FaceDataList> mIterCmpFaceDataList = null;
    private Iterator<ArrayList<FaceDetectPicture.VerifyData>> mIterSrcVerifyDataList = null;
    private FaceDataList mCmpVerifyData = null;
    private ArrayList<FaceDetectPicture.VerifyData> mSrcVerifyData = null;

    public SimilarFaceDetectionSequence(Context context) {
        super(context);
        setError(Error.NO_ERROR);
    }

    @Override
    public int doNext() {
        // Step methods set mStatus to ERROR on failure; otherwise it stays INTERMEDIATE, and only
        // the doNext call after a step has chosen END_STATE returns COMPLETE.
        switch (mNextMode) {
            case INITIAL_STATE:
                mStatus = Status.NOT_START;
                break;
            case DIVIDE_FACE_DATA:
                divideFaceData(mPaRequestParameter);
                break;
            case MAKE_CLUSTERID_GROUP:
                makeClusterIdGroup(mPaRequestParameter);
                break;
            case SEARCH_SIMILAR_FACE:
                searchSimilarFace(mPaRequestParameter);
                break;
            case END_STATE:
                mStatus = Status.COMPLETE;
                break;
            default:
                setError(8);
                mStatus = Status.ERROR;
                break;
        }
        return mStatus;
    }

    @Override
    public int end() {
        // Reports the current status without freeing anything; release() must be called
        // separately.
        return mStatus;
    }

    @Override
    public int start() {
        // The no-argument form only reports ERROR; a search needs the overload taking a
        // RequestParameter.
        mStatus = Status.ERROR;
        return mStatus;
    }

    @Override
    public int start(RequestParameter requestParameter) {
        // Set before any check, and reset to NO_ERROR once the face detector is ready.
        setError(8);
        // A null request sends the next doNext straight to END_STATE, which returns COMPLETE while
        // the error code stays 8.
        if (requestParameter != null) {
            // Initializing of FacePicture
            if (sFaceDetect == null) {
                FaceDetectPicture faceDetect = new FaceDetectPicture();

                // A non-zero return is treated as failure and the detector is not stored, so a
                // later start tries again.
                int retValue = faceDetect.start();
                if (retValue != 0) {
                    setError(8);
                    mStatus = Status.ERROR;
                    return mStatus;
                }
                sFaceDetect = faceDetect;
            }
            setError(Error.NO_ERROR);
            mStatus = Status.INTERMEDIATE;
            mNextMode = DIVIDE_FACE_DATA;
            mPaRequestParameter = requestParameter;

            // Fresh lists per start; mAllUnnamedFaceDataList is not reset here, so a reused
            // instance keeps rows read earlier unless release ran.
            mUnknownFaceDataList = new ArrayList<FaceData>();
            mSelectFaceDataList = new ArrayList<FaceData>();
        } else {
            mNextMode = END_STATE;
        }
        return mStatus;
    }

    /**
     * Drops all lists and iterators and forces END_STATE, so any later doNext returns COMPLETE
     * without further callbacks.
     */
    public void release() {
        if (mUnknownFaceDataList != null) {
            mUnknownFaceDataList.clear();
            mUnknownFaceDataList = null;
        }

        if (mSelectFaceDataList != null) {
            mSelectFaceDataList.clear();
            mSelectFaceDataList = null;
        }

        if (mAllUnnamedFaceDataList != null) {
            mAllUnnamedFaceDataList.clear();
            mAllUnnamedFaceDataList = null;
        }

        if (mSrcDataList != null) {
            mSrcDataList.clear();
            mSrcDataList = null;
        }

        if (mCmpDataList != null) {
            mCmpDataList.clear();
            mCmpDataList = null;
        }

        mIterCmpFaceDataList = null;
        mIterSrcVerifyDataList = null;

        if (mSrcVerifyData != null) {
            mSrcVerifyData.clear();
            mSrcVerifyData = null;
        }

        mNextMode = END_STATE;
        mStatus = Status.COMPLETE;
    }

    /**
     * One provider row: the face id, its original_clustering_id, and the yaw and feature vector
     * passed to verification.
     */
    private static class FaceData {
        public long mFaceId;
        public int mClusterId;
        public FaceDetectPicture.VerifyData mVerifyData;

        public FaceData(long faceId, int clusterId, FaceDetectPicture.VerifyData verifyData) {
            mFaceId = faceId;
            mClusterId = clusterId;
            mVerifyData = verifyData;
        }
    }

    /**
     * One unknown group as parallel lists: mFaceId.get(i) is the face whose data is
     * mVerifyDataList.get(i).
     */
    private static class FaceDataList {
        public ArrayList<Long> mFaceId;
        public ArrayList<FaceDetectPicture.VerifyData> mVerifyDataList;

        public FaceDataList(ArrayList<Long> faceId,
                ArrayList<FaceDetectPicture.VerifyData> verifyDataList) {
            mFaceId = faceId;
            mVerifyDataList = verifyDataList;
        }
    }

    private void makeClusterIdGroup(RequestParameter requestParameter) {
        // Make clustering id list of selected face.
        if (mSelectFaceDataList.size() == 0) {
            setError(8);
            mStatus = Status.ERROR;
        } else if (mUnknownFaceDataList.size() == 0) {
            mNextMode = END_STATE;
        } else {
            mSrcDataList = new ArrayList<ArrayList<FaceDetectPicture.VerifyData>>();
            mCmpDataList = new ArrayList<FaceDataList>();

            ArrayList<FaceDetectPicture.VerifyData> srcData = new ArrayList<FaceDetectPicture.VerifyData>();
            int clusteringId = mSelectFaceDataList.get(0).mClusterId;
            // Splits consecutive runs of equal cluster id: selected rows with ids 4, 4, 7 become
            // [[a, b], [c]]; the final run is added after the loop.
            for (FaceData selectFaceData : mSelectFaceDataList) {
                if (clusteringId == selectFaceData.mClusterId) {
                    srcData.add(selectFaceData.mVerifyData);
                }else {
                    mSrcDataList.add(srcData);
                    clusteringId = selectFaceData.mClusterId;
                    srcData = new ArrayList<FaceDetectPicture.VerifyData>();
                    srcData.add(selectFaceData.mVerifyData);
                }
            }

            // Add last cluster id data
            if (srcData.size() != 0) {
                mSrcDataList.add(srcData);
            }

            // Make clustering id list of unknown face
            ArrayList<FaceDetectPicture.VerifyData> cmpData = new ArrayList<FaceDetectPicture.VerifyData>();
            ArrayList<Long> faceIdList = new ArrayList<Long>();
            clusteringId = mUnknownFaceDataList.get(0).mClusterId;
            // Same run grouping for unknown faces, keeping each face id beside its verify data.
            for (FaceData unknownFaceData : mUnknownFaceDataList) {
                if (clusteringId == unknownFaceData.mClusterId) {
                    cmpData.add(unknownFaceData.mVerifyData);
                    faceIdList.add(unknownFaceData.mFaceId);
                }else {
                    FaceDataList dataList = new FaceDataList(faceIdList, cmpData);
                    mCmpDataList.add(dataList);
                    clusteringId = unknownFaceData.mClusterId;
                    cmpData = new ArrayList<FaceDetectPicture.VerifyData>();
                    cmpData.add(unknownFaceData.mVerifyData);
                    faceIdList = new ArrayList<Long>();
                    faceIdList.add(unknownFaceData.mFaceId);
                }
            }

            if (cmpData.size() != 0) {
                FaceDataList dataList = new FaceDataList(faceIdList, cmpData);
                mCmpDataList.add(dataList);
            }

            // Both group lists hold at least one group here, because both source lists were
            // non-empty, so these first next() calls always succeed.
            mIterCmpFaceDataList = mCmpDataList.iterator();
            mCmpVerifyData = mIterCmpFaceDataList.next();
            mIterSrcVerifyDataList = mSrcDataList.iterator();
            mSrcVerifyData = mIterSrcVerifyDataList.next();

            mNextMode = SEARCH_SIMILAR_FACE;
        }
    }

    /**
     * For each unknown group, selected groups are tried in order until one scores at or above the
     * threshold; a match reports that unknown group and moves on. With 2 selected and 3 unknown
     * groups, END_STATE comes after 3 to 6 calls.
     */
    private void searchSimilarFace(RequestParameter requestParameter) {
        FaceDetectPicture.VerifyResults results = new FaceDetectPicture.VerifyResults();
        sFaceDetect.verifyList(mSrcVerifyData, mCmpVerifyData.mVerifyDataList, results);

        if (results.similalityScore >= SIMILAR_FACE_THRESHOLD) {
            int[] resultSimilarFaceId = null;

            int index = 0;
            int cmpVerifySize = mCmpVerifyData.mFaceId.size();

            if (cmpVerifySize == 0) {
                // No face id in this cluster.
                mIterCmpFaceDataList = null;
                mIterSrcVerifyDataList = null;
                mNextMode = END_STATE;
            } else {
                resultSimilarFaceId = new int[cmpVerifySize];
                for (long faceId : mCmpVerifyData.mFaceId) {
                    // Attention!!! long to int
                    resultSimilarFaceId[index] = (int) faceId;
                    index++;
                }

                // Notify the similar face ids.
                IRemoteSimilarFaceCallback callback = requestParameter.callback;
                String requestId = requestParameter.requestId;
                try {
                    // A RemoteException is swallowed, so a failed delivery does not stop the
                    // search over the remaining groups.
                    callback.onUpdate(requestId, resultSimilarFaceId);
                } catch (RemoteException e) {
                    // Ignore
                }

                // After a report, the selected iterator restarts so the next unknown group is
                // compared from the first selected group.
                if (mIterCmpFaceDataList.hasNext()) {
                    mCmpVerifyData = mIterCmpFaceDataList.next();
                    mIterSrcVerifyDataList = mSrcDataList.iterator();
                    mSrcVerifyData = mIterSrcVerifyDataList.next();
                } else {
                    mIterCmpFaceDataList = null;
                    mIterSrcVerifyDataList = null;
                    mNextMode = END_STATE;
                }
            }
        } else {
            // No match: try the next selected group; once they are exhausted, this unknown group
            // is dropped unreported.
            if (mIterSrcVerifyDataList.hasNext()) {
                mSrcVerifyData = mIterSrcVerifyDataList.next();
            } else {
                if (mIterCmpFaceDataList.hasNext()) {
                    mCmpVerifyData = mIterCmpFaceDataList.next();
                    mIterSrcVerifyDataList = mSrcDataList.iterator();
                    mSrcVerifyData = mIterSrcVerifyDataList.next();
                } else {
                    mIterCmpFaceDataList = null;
                    mIterSrcVerifyDataList = null;
                    mNextMode = END_STATE;
                }
            }
        }
    }

    private void readAllUnnamedFaceData() {
        StringBuffer bufSelection = new StringBuffer();
        // Unidentified faces with a non-zero clustering_id and a stored feature vector; the values
        // are inlined, so no selection arguments are passed.
        bufSelection.append("clustering_id");
        bufSelection.append(" != 0 AND ");
        bufSelection.append("is_identified");
        bufSelection.append(" = ");
        bufSelection.append(0);
        bufSelection.append(" AND ");
        bufSelection.append("ffv");
        bufSelection.append(" IS NOT NULL");

        String[] selectionArgs = null;
        readFaceData(PROJECTION_FACEDATA, bufSelection.toString(), selectionArgs,
                SORT_ORDER_FACEDATA);
    }

    private void readFaceData(
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(FaceRecognitionInternalStore.Images.FaceMetadata.CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);

            // A null cursor sets ERROR, which divideFaceData checks right after this read.
            if (cursor == null) {
                setError(8);
                mStatus = Status.ERROR;
            } else {
                // An empty result leaves the list empty without an error; makeClusterIdGroup then
                // fails because no selected face was found.
                if (cursor.moveToFirst()) {
                    int columnIndexId = cursor.getColumnIndex("_id");
                    int columnIndexYaw = cursor.getColumnIndex("yaw");
                    int columnIndexClusteringId = cursor.getColumnIndex("original_clustering_id");
                    int columnIndexFfv = cursor.getColumnIndex("ffv");

                    do{
                        FaceDetectPicture.VerifyData verifyData = new FaceDetectPicture.VerifyData();
                        // Rows are appended to mAllUnnamedFaceDataList, which divideFaceData must
                        // create before calling this.
                        long faceId = cursor.getLong(columnIndexId);
                        int clusterId = cursor.getInt(columnIndexClusteringId);
                        verifyData.yaw = cursor.getFloat(columnIndexYaw);
                        verifyData.featureVector = cursor.getBlob(columnIndexFfv);
                        FaceData faceData = new FaceData(faceId, clusterId, verifyData);
                        mAllUnnamedFaceDataList.add(faceData);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even when a column read throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void divideFaceData(RequestParameter rp){
        // No selected ids sets ERROR and leaves mNextMode unchanged.
        if (rp.selectFaceId == null || rp.selectFaceId.length == 0) {
            setError(8);
            mStatus = Status.ERROR;
        } else {
            if (mAllUnnamedFaceDataList == null) {
                mAllUnnamedFaceDataList = new ArrayList<FaceData>();
                readAllUnnamedFaceData();
                if (mStatus == Status.ERROR) {
                    return;
                }
            }

            /** Divide unnamed data list
             * 1. Select list
             * 2. Unknown list
             * 3. Showing faces (skipped)
             */
            for (FaceData faceData : mAllUnnamedFaceDataList) {
                boolean isSelectFace = false;
                boolean isShowingFace = false;
                // Each row is scanned against every selected id, then every showing id; a selected
                // match wins, and faces in showingFaceId go into neither list.
                for(int i = 0; i < rp.selectFaceId.length; i++){
                    if(faceData.mFaceId == rp.selectFaceId[i]){
                        mSelectFaceDataList.add(faceData);
                        isSelectFace = true;
                        break;
                    }
                }

                if(!isSelectFace){
                    for(int i = 0; i < rp.showingFaceId.length; i++){
                        if(faceData.mFaceId == rp.showingFaceId[i]){
                            isShowingFace = true;
                            break;
                        }
                    }
                    if(!isShowingFace){
                        mUnknownFaceDataList.add(faceData);
                    }
                }
            }
            // The mode advances even if no row matched, leaving that case to makeClusterIdGroup.
            mNextMode = MAKE_CLUSTERID_GROUP;
        }
    }
}
