/*
 * Runs a step-by-step state machine that picks face and photo analysis targets among media images,
 * detects and clusters faces, analyzes photos and writes the results to the face and image-extra
 * stores. Each doNext call runs one step chosen by mNextMode and returns mStatus. Before start,
 * doNext only reports NOT_START. A pass syncs the face database, then the image-extra database,
 * deletes stale rows, and then loops through target choice, detection, recognition, parameter
 * building, analysis and saving until both target iterators return null. Targets, iterators,
 * detected faces and the shared ImageCache are the state between steps, and release drops all of
 * them.
 */
package com.velnenor.photoanalyzer.sequence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.velnenor.android.hardware.FaceDetectPicture;
import com.velnenor.photoanalyzer.analysis.AnalyzedFaceInfoWriter;
import com.velnenor.photoanalyzer.analysis.AnalyzedPhotoInfoWriter;
import com.velnenor.photoanalyzer.analysis.FaceAnalysis;
import com.velnenor.photoanalyzer.analysis.PhotoAnalysis;
import com.velnenor.photoanalyzer.database.FaceDbAccessor;
import com.velnenor.photoanalyzer.database.FaceMetadataItem;
import com.velnenor.photoanalyzer.database.ImageExtraDbAccessor;
import com.velnenor.photoanalyzer.database.ImageInfoItem;
import com.velnenor.photoanalyzer.database.ImageMetaStatusItem;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionInternalStore;
import com.velnenor.photoanalyzer.setting.SettingUtility;
import com.velnenor.photoanalyzer.setting.SettingWatcher;
import com.velnenor.photoanalyzer.setting.SettingWatcherFactory;
import com.velnenor.photoanalyzer.util.Constants;
import com.velnenor.photoanalyzer.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageSequence extends Sequence {

    // mode
    private static final int INITIAL_STATE = 1;
    private static final int DECIDE_TARGET_IMAGE = 2;
    private static final int DETECT_FACE = 3;
    private static final int RECOGNIZE_FACE = 4;
    private static final int CREATE_ANALYZE_IMAGE_PARAM = 5;
    private static final int ANALYZE_IMAGE = 6;
    private static final int SAVE_IMAGE_META = 7;
    private static final int SYNC_FACE_DB = 8;
    private static final int SYNC_IMAGE_EXTRA_DB = 9;
    private static final int DELETE_DB = 10;

    private static final String TAG = "[Photo Analyzer]ImageSequence";

    private PerformanceMeasure mMeasure = null;

    /**
     * Current face target from mFaceItr; null means there is no face work this loop, so
     * DETECT_FACE and RECOGNIZE_FACE go straight on to CREATE_ANALYZE_IMAGE_PARAM.
     */
    private ImageMetaStatusItem mFaceAnalysisTarget = null;
    /**
     * Current photo target from mPhotoItr; null sends each photo step back to DECIDE_TARGET_IMAGE.
     * The two targets are drawn independently, so one loop may handle a different image for faces
     * than for photos.
     */
    private ImageInfoItem mPhotoAnalysisTarget = null;

    /**
     * Analysis result from ANALYZE_IMAGE, kept until SAVE_IMAGE_META writes it together with the
     * photo target.
     */
    private byte[] mMeta = null;
    /**
     * Built by CREATE_ANALYZE_IMAGE_PARAM and cleared as soon as analyze has used it.
     */
    private PhotoAnalysis.InputParam mInputParam = null;

    /**
     * Step that the next doNext runs; it stays INITIAL_STATE until start sets SYNC_FACE_DB.
     */
    private int mNextMode = INITIAL_STATE;
    private int mStatus = Status.INTERMEDIATE;

    private SettingWatcher mSettingWatcher = null;

    /**
     * Written by the setting watcher's listener and read by the target iterators through wrapper
     * Configurations, so volatile lets a setting change affect the very next target pick within a
     * running pass.
     */
    private volatile boolean mIsPhotoAnalysisEnabled = false;

    private volatile boolean mIsCameraImageAnalysisEnabled = false;

    /**
     * Source of both enable checks; it is read at start and again on every setting change.
     */
    private final Configuration mConfiguration;

    /**
     * Faces of the current face target, either loaded from the store or returned by
     * saveFaceMetadata after detection; recognizeFace fills in their clustering_id.
     */
    private ArrayList<FaceMetadataItem> mDetectedFaces;

    /**
     * Holds the new and deletable image lists and the per-cluster verify data. mCacheCreator
     * shares this instance and fills it, and release empties it.
     */
    private ImageCache mImageCache = null;

    private CacheFactory mCacheCreator = null;

    /**
     * Created in syncFaceDb over the new metadata-status entries; DECIDE_TARGET_IMAGE pulls one
     * item per loop.
     */
    private Iterator<ImageMetaStatusItem> mFaceItr = null;

    /**
     * Created in syncImageExtraDb over the new image-extra entries; DECIDE_TARGET_IMAGE pulls one
     * item per loop.
     */
    private Iterator<ImageInfoItem> mPhotoItr = null;

    private FaceAnalysis mFaceAnalysis = null;

    private PhotoAnalysis mPhotoAnalysis = null;

    private AnalyzedFaceInfoWriter mFaceAnalysisWriter = null;

    private AnalyzedPhotoInfoWriter mPhotoAnalysisWriter = null;

    /**
     * One detector shared by every instance, created lazily under the class lock in
     * createFaceDetect.
     */
    private static FaceDetectPicture sFaceDetect = null;

    /**
     * Supplies the two enable checks that decide which images the iterators yield.
     */
    public interface Configuration {
        boolean isPhotoAnalysisEnable(Context context);

        boolean isCameraImageAnalysisEnable(Context context);
    }

    /**
     * Default configuration backed by SettingUtility; the camera-image check reads
     * isPhotoAnalysisFirstTimeLaunched.
     */
    public ImageSequence(Context context) {
        this(context, new Configuration() {

            @Override
            public boolean isPhotoAnalysisEnable(Context context) {
                return SettingUtility.isPhotoAnalysisEnable(context);
            }

            @Override
            public boolean isCameraImageAnalysisEnable(Context context) {
                return SettingUtility.isPhotoAnalysisFirstTimeLaunched(context);
            }
        });
    }

    /**
     * Builds the watcher, cache, cache factory and writers. If the shared detector fails to start,
     * the error is set to INTERNAL_FAILED_LIBRARY_INITIALIZE and both mFaceAnalysis and
     * mPhotoAnalysis stay null.
     */
    public ImageSequence(Context context, Configuration conf) {
        super(context);
        mSettingWatcher = createSettingWatcher();

        mConfiguration = conf;

        mMeasure = new PerformanceMeasure();
        mImageCache = new ImageCache();
        mCacheCreator = new CacheFactory(getContext(), mImageCache);
        mFaceAnalysisWriter = new AnalyzedFaceInfoWriter(getContext());
        mPhotoAnalysisWriter = new AnalyzedPhotoInfoWriter(getContext());

        try {
            ImageSequence.createFaceDetect();
            mFaceAnalysis = new FaceAnalysis(getContext(), sFaceDetect);
            mPhotoAnalysis = new PhotoAnalysis(getContext());
        } catch (FaceDetectException e) {
            setError(Error.INTERNAL_FAILED_LIBRARY_INITIALIZE);
            Log.e("[Photo Analyzer]", this.getClass().getSimpleName()
                    + ": createFaceDetect() throws a exception: " + e.getMessage());
        }
    }

    /**
     * The field is assigned only after start() returns 0, so a failed start throws and leaves
     * sFaceDetect null, and a later call tries again.
     */
    private static void createFaceDetect() throws FaceDetectException {
        synchronized (ImageSequence.class) {
            if (null == ImageSequence.sFaceDetect) {
                FaceDetectPicture facedt = new FaceDetectPicture();
                int ret = facedt.start();
                if (0 != ret) {
                    throw new FaceDetectException(FaceDetectException.FAILED_INITIALIZE);
                }
                ImageSequence.sFaceDetect = facedt;
            }
        }
    }

    /**
     * Runs the step chosen by mNextMode; each step sets mStatus and usually the following mode. An
     * unknown mode records INTERNAL_INCORRECT_MODE and returns ERROR.
     */
    @Override
    public int doNext() {
        switch (mNextMode) {
            case INITIAL_STATE:
                mStatus = Status.NOT_START;
                break;

            case DECIDE_TARGET_IMAGE:
                decideTargetImage();
                break;

            case DETECT_FACE:
                detectFace();
                break;

            case RECOGNIZE_FACE:
                recognizeFace();
                break;

            case CREATE_ANALYZE_IMAGE_PARAM:
                createAnalyzeImageParam();
                break;

            case ANALYZE_IMAGE:
                analyzeImage();
                break;

            case SAVE_IMAGE_META:
                saveImageMeta();
                break;

            case SYNC_FACE_DB:
                syncFaceDb();
                break;

            case SYNC_IMAGE_EXTRA_DB:
                syncImageExtraDb();
                break;

            case DELETE_DB:
                deleteDb();
                break;

            default:
                setError(Error.INTERNAL_INCORRECT_MODE);
                mStatus = Status.ERROR;
                break;
        }

        return mStatus;
    }

    @Override
    public int end() {
        // 設定変更の監視を終了
        mSettingWatcher.stop();

        release();
        return mStatus;
    }

    @Override
    public int start() {
        mStatus = start(null);
        return mStatus;
    }

    @Override
    public int start(RequestParameter requestParameter) {
        // 設定変更の監視を開始
        mIsPhotoAnalysisEnabled = mConfiguration.isPhotoAnalysisEnable(getContext());
        mIsCameraImageAnalysisEnabled = mConfiguration.isCameraImageAnalysisEnable(getContext());
        mSettingWatcher.start();
        mStatus = prepare(requestParameter);
        mNextMode = SYNC_FACE_DB;
        return mStatus;
    }

    private int prepare(RequestParameter param) {
        // Resets the error to NO_ERROR and drops every target, iterator and cache left from an
        // earlier pass.
        setError(Error.NO_ERROR);

        release();

        return Status.INTERMEDIATE;
    }

    /**
     * The listener only rereads both settings into the volatile fields; the iterators query those
     * fields on every next, so nothing else needs to be rebuilt.
     */
    private SettingWatcher createSettingWatcher() {
        return SettingWatcherFactory.getInstance(getContext(),
                new SettingWatcher.Listener() {

                    @Override
                    public void onChange() {
                        mIsPhotoAnalysisEnabled = mConfiguration
                                .isPhotoAnalysisEnable(getContext());
                        mIsCameraImageAnalysisEnabled = mConfiguration
                                .isCameraImageAnalysisEnable(getContext());
                    }

                });
    }

    /**
     * Builds the media image cache, syncs the face database, then wraps the new metadata-status
     * entries in an iterator. That iterator's Configuration reads the live volatile flags, not
     * mConfiguration.
     */
    private void syncFaceDb() {
        mCacheCreator.createMediaImageCache();
        mCacheCreator.syncFaceDb();
        mFaceItr = new FaceAnalysisTargetIterator(getContext(), mImageCache.getNewImageMetaStatusCache(), new Configuration() {

            @Override
            public boolean isPhotoAnalysisEnable(Context context) {
                return isPhotoAnalysisEnabled();
            }

            @Override
            public boolean isCameraImageAnalysisEnable(Context context) {
                return isCameraImageAnalysisEnabled();
            }
        });
        mNextMode = SYNC_IMAGE_EXTRA_DB;
        mStatus = Status.INTERMEDIATE;
    }

    /**
     * Deletes the rows the sync steps marked as deletable, then clears both lists so a later pass
     * does not carry them over.
     */
    private void deleteDb() {
        deleteUnusedImageMetaStatus(mImageCache.getDeleteImageMetaStatusCache());
        mImageCache.getDeleteImageMetaStatusCache().clear();
        deleteUnusedImageExtra(mImageCache.getDeleteImageExtraCache());
        mImageCache.getDeleteImageExtraCache().clear();
        mNextMode = DECIDE_TARGET_IMAGE;
        mStatus = Status.INTERMEDIATE;
    }

    /**
     * Builds a single IN clause from every item id, joined by Utils.listToCommaSeparatedString, so
     * one delete call covers the whole list; an empty list issues no delete.
     */
    private void deleteUnusedImageMetaStatus(ArrayList<ImageInfoItem> deleteImageList) {
        int size = deleteImageList.size();
        if (size > 0) {
            StringBuffer where = new StringBuffer();
            where.append("_id IN ( ");
            where.append(Utils.listToCommaSeparatedString(toIdList(deleteImageList)));
            where.append(" ) ");
            FaceDbAccessor.deleteImageMetadataStatus(getContext().getContentResolver(), where.toString());
        }
    }

    /**
     * Uses the same IN-clause delete as deleteUnusedImageMetaStatus, but on the image-extra store
     * through ImageExtraDbAccessor.
     */
    private void deleteUnusedImageExtra(ArrayList<ImageInfoItem> deleteImageList) {
        int size = deleteImageList.size();
        if (size > 0) {
            StringBuffer where = new StringBuffer();
            where.append("_id IN ( ");
            where.append(Utils.listToCommaSeparatedString(toIdList(deleteImageList)));
            where.append(" ) ");
            ImageExtraDbAccessor.deleteImages(getContext().getContentResolver(), where.toString());
        }
    }

    private List<Long> toIdList(ArrayList<ImageInfoItem> deleteImageIdList) {
        List<Long> list = new ArrayList<Long>();
        for (ImageInfoItem item : deleteImageIdList) {
            list.add(item.id);
        }
        return list;
    }

    /**
     * Runs after syncFaceDb, so both iterators exist before DELETE_DB and the first
     * DECIDE_TARGET_IMAGE.
     */
    private void syncImageExtraDb() {
        mCacheCreator.syncImageExtraDb();
        mPhotoItr = new PhotoAnalysisTargetIterator(getContext(), mImageCache.getNewImageExtraCache(), new Configuration() {

            @Override
            public boolean isPhotoAnalysisEnable(Context context) {
                return isPhotoAnalysisEnabled();
            }

            @Override
            public boolean isCameraImageAnalysisEnable(Context context) {
                return isCameraImageAnalysisEnabled();
            }
        });
        mNextMode = DELETE_DB;
        mStatus = Status.INTERMEDIATE;
    }

    /**
     * Pulls one face target and one photo target per loop. The pass completes only when both
     * iterators return null, and on COMPLETE mNextMode stays DECIDE_TARGET_IMAGE.
     */
    private void decideTargetImage() {

        mFaceAnalysisTarget = mFaceItr.next();

        mPhotoAnalysisTarget = mPhotoItr.next();

        if (null == mFaceAnalysisTarget && null == mPhotoAnalysisTarget) {
            mStatus = Status.COMPLETE;
        } else {
            mStatus = Status.INTERMEDIATE;
            mNextMode = DETECT_FACE;
        }
    }

    /**
     * Reuses faces already stored for the image when any exist; otherwise it runs detection. A
     * null detection result marks clustering done at once and skips recognition. A non-null result
     * is saved, the target is marked detect-done, and the saved faces go on to recognition.
     */
    private void detectFace() {
        if (null == mFaceAnalysisTarget) {
            mNextMode = CREATE_ANALYZE_IMAGE_PARAM;
            mStatus = Status.INTERMEDIATE;
        } else {
            mDetectedFaces = this.getDetectedFaces(mFaceAnalysisTarget.mStatus,
                    mFaceAnalysisTarget.mId, mFaceAnalysisTarget.mImageId);

            // Stored faces were found, so detection is not run again.
            if (mDetectedFaces.size() != 0) {
                mNextMode = RECOGNIZE_FACE;
                mStatus = Status.INTERMEDIATE;
            } else {

                FaceDetectPicture.FacialMetadataResults facialMetadataResults = mFaceAnalysis.detectFace(
                        mFaceAnalysisTarget.mOrientation, mFaceAnalysisTarget.mData);

                if (null == facialMetadataResults) {
                    mFaceAnalysisWriter.saveClusteringDone(mFaceAnalysisTarget.mId);
                    mNextMode = CREATE_ANALYZE_IMAGE_PARAM;
                    mStatus = Status.INTERMEDIATE;
                } else {
                    mDetectedFaces = (mFaceAnalysisWriter.saveFaceMetadata(facialMetadataResults,
                            mFaceAnalysisTarget.mImageId));
                    mFaceAnalysisWriter.saveDetectDone(mFaceAnalysisTarget.mId);
                    mNextMode = RECOGNIZE_FACE;
                    mStatus = Status.INTERMEDIATE;
                }
            }
        }
    }

    /**
     * For each face with a non-empty feature vector, finds its original cluster against the cached
     * verify data, saves it and adds the face to that cluster's cache. Faces are handled in order,
     * so a later face in the same image can match a cluster cached by an earlier one.
     * adjustClustering then refines the ids, and the target is marked clustering-done.
     */
    private void recognizeFace() {

        if (null == mFaceAnalysisTarget) {
            mNextMode = CREATE_ANALYZE_IMAGE_PARAM;
            mStatus = Status.INTERMEDIATE;
        } else {
            ContentResolver contentResolver = getContext().getContentResolver();
            SparseArray<ArrayList<FaceDetectPicture.VerifyData>> verifyData = mImageCache
                    .getVerifyDataCache(contentResolver);
            for (FaceMetadataItem face : mDetectedFaces) {

                ArrayList<FaceDetectPicture.VerifyData> newFaceVerifyDataList = new ArrayList<FaceDetectPicture.VerifyData>();

                FaceDetectPicture.VerifyData newFaceVerifyData = createVerifyData(face);
                if (isEnableVerifyData(newFaceVerifyData)) {
                    newFaceVerifyDataList.add(newFaceVerifyData);

                    int orgClusterId = mFaceAnalysis.getOriginalClusterId(newFaceVerifyDataList,
                            verifyData);
                    int faceId = (int) face.id;
                    mFaceAnalysisWriter.saveOriginalClusterId(faceId, orgClusterId);
                    // Stored on the item so that adjustClustering passes it to getClusterId.
                    face.clustering_id = orgClusterId;
                    // A new cluster id gets the one-element list built above. An existing cluster
                    // grows only while it is below Constants.CACHE_SIZE_OF_CLUSTER, so a full
                    // cluster keeps its current entries and drops this one.
                    ArrayList<FaceDetectPicture.VerifyData> verifyDataList = verifyData.get(orgClusterId);
                    if (null == verifyDataList) {
                        verifyData.put(orgClusterId, newFaceVerifyDataList);
                    } else if (verifyDataList.size() < Constants.CACHE_SIZE_OF_CLUSTER) {
                        verifyDataList.add(newFaceVerifyData);
                    }
                }
            }
            adjustClustering();
            mFaceAnalysisWriter.saveClusteringDone(mFaceAnalysisTarget.mId);

            mNextMode = CREATE_ANALYZE_IMAGE_PARAM;
            mStatus = Status.INTERMEDIATE;
        }
    }

    /**
     * Returns only stored faces that have a feature vector. The list is empty when metaStatus is
     * not FACE_DETECT_DONE, when the query returns no cursor, or when no face rows exist.
     */
    public ArrayList<FaceMetadataItem> getDetectedFaces(int metaStatus, long rowId, long imageId) {
        ArrayList<FaceMetadataItem> detectedFaces = new ArrayList<FaceMetadataItem>();
        // stored face metadata is only loaded when metaStatus is FACE_DETECT_DONE
        if (FaceRecognitionInternalStore.Images.MetadataStatus.FACE_DETECT_DONE != metaStatus)
            return detectedFaces;

        // Face rows are matched by image id, while the status update below uses rowId, the
        // metadata-status row.
        String where = "image_id=" + imageId;

        String[] projections = new String[] {
                "_id",
                "image_id",
                "yaw",
                "ffv"
        };
        Cursor cur = getContext().getContentResolver().query(FaceRecognitionInternalStore.Images.FaceMetadata.CONTENT_URI,
                projections, where, null, null);
        if (cur != null) {
            int count = cur.getCount();
            if (0 == count) { // no face rows, reset the status
                cur.close();
                ContentValues values = new ContentValues();
                Uri mediaStatus_id_Uri = ContentUris.withAppendedId(
                        FaceRecognitionInternalStore.Images.MetadataStatus.CONTENT_URI, rowId);
                // Rewrites the status row so it no longer records detection as done when no face
                // rows back it; the returned list stays empty.
                values.put("status", FaceRecognitionInternalStore.Images.MetadataStatus.NOT_PERFORMED);
                getContext().getContentResolver().update(mediaStatus_id_Uri, values, null, null);
            } else {
                cur.moveToFirst();
                int idIdx = cur.getColumnIndex("_id");
                int image_idIdx = cur.getColumnIndex("image_id");
                int yawIdx = cur.getColumnIndex("yaw");
                int ffvIdx = cur.getColumnIndex("ffv");
                // Loops by row count rather than by the moveToNext result. Rows with a null ffv
                // are skipped, but the cursor still advances past them.
                for (int location = 0; location < count; location++) {
                    if (!cur.isNull(ffvIdx)) { // FFV is not null means enabling
                        FaceMetadataItem metadataNew = new FaceMetadataItem();
                        metadataNew.id = cur.getLong(idIdx);
                        metadataNew.image_id = cur.getLong(image_idIdx);
                        metadataNew.yaw = cur.getFloat(yawIdx);
                        metadataNew.ffv = cur.getBlob(ffvIdx);
                        detectedFaces.add(metadataNew);
                    }
                    cur.moveToNext();
                }
                cur.close();
            }
        }

        return detectedFaces;
    }

    /**
     * Wraps the face's feature vector and yaw; the ffv array is assigned by reference, not copied.
     */
    private FaceDetectPicture.VerifyData createVerifyData(FaceMetadataItem faceMeta) {
        FaceDetectPicture.VerifyData verifyData = new FaceDetectPicture.VerifyData();
        verifyData.featureVector = faceMeta.ffv;
        verifyData.yaw = faceMeta.yaw;
        return verifyData;
    }

    /**
     * Checks whether the VerifyData is valid.
     *
     * @param verifyData the VerifyData to check
     * @return true if the verifyData is valid
     */
    private boolean isEnableVerifyData(FaceDetectPicture.VerifyData verifyData) {
        return (null != verifyData.featureVector && verifyData.featureVector.length > 0);
    }

    /**
     * Asks for a final cluster id for each face, given its original cluster. A result of 0 writes
     * nothing, so the id saved earlier stays. Faces that recognizeFace skipped still pass through
     * here with the clustering_id they were loaded with.
     */
    private void adjustClustering() {

        for (FaceMetadataItem face : mDetectedFaces) {

            FaceDetectPicture.VerifyData newFaceVerifyData = createVerifyData(face);
            int clusterId = mFaceAnalysis.getClusterId(newFaceVerifyData, face.id,
                    face.clustering_id);

            if (clusterId != 0)
            {
                int faceId = (int) face.id;
                mFaceAnalysisWriter.saveClusterId(faceId, clusterId);
            }

        }
    }

    /**
     * Read by the iterator Configurations so that each next call sees the latest flag value.
     */
    private boolean isPhotoAnalysisEnabled() {
        return mIsPhotoAnalysisEnabled;
    }

    private boolean isCameraImageAnalysisEnabled() {
        return mIsCameraImageAnalysisEnabled;
    }

    /**
     * Passes stored face rectangles only when the face store's orientation for this image equals
     * the photo target's orientation; otherwise null goes in. A null input param skips analysis
     * and moves to the next target.
     */
    private void createAnalyzeImageParam() {
        if (null == mPhotoAnalysisTarget) {
            mNextMode = DECIDE_TARGET_IMAGE;
            mStatus = Status.INTERMEDIATE;
        } else
        {
            ContentResolver resolver = getContext().getContentResolver();

            int orientationFace = FaceDbAccessor.getOrientation(resolver,
                    mPhotoAnalysisTarget.imageId);
            ArrayList<Rect> faceRectList = null;
            if (mPhotoAnalysisTarget.orientation == orientationFace) {
                faceRectList = FaceDbAccessor.getFaceRect(resolver, mPhotoAnalysisTarget.imageId);
            }

            mInputParam = mPhotoAnalysis.createInputParam(mPhotoAnalysisTarget.path,
                    mPhotoAnalysisTarget.orientation, faceRectList);

            if (null == mInputParam) {
                mNextMode = DECIDE_TARGET_IMAGE;
                mStatus = Status.INTERMEDIATE;
            } else {
                mNextMode = ANALYZE_IMAGE;
                mStatus = Status.INTERMEDIATE;
            }
        }
    }

    /**
     * Clears the input param after use so it is not held across targets.
     */
    private void analyzeImage() {
        if (null == mPhotoAnalysisTarget) {
            mNextMode = DECIDE_TARGET_IMAGE;
            mStatus = Status.INTERMEDIATE;
        } else
        {
            mMeta = mPhotoAnalysis.analyze(mInputParam);
            mInputParam = null;

            mNextMode = SAVE_IMAGE_META;
            mStatus = Status.INTERMEDIATE;
        }

    }

    /**
     * Writes the meta for the photo target and returns to DECIDE_TARGET_IMAGE to pick the next
     * pair.
     */
    private void saveImageMeta() {
        if (null == mPhotoAnalysisTarget) {
            mNextMode = DECIDE_TARGET_IMAGE;
            mStatus = Status.INTERMEDIATE;
        } else {
            mPhotoAnalysisWriter.saveImagesInfo(mPhotoAnalysisTarget, mMeta);
            mNextMode = DECIDE_TARGET_IMAGE;
            mStatus = Status.INTERMEDIATE;
        }
    }

    /**
     * Called both by prepare at start and by end, so every pass begins with no targets, iterators
     * or cached lists.
     */
    private void release() {
        mFaceAnalysisTarget = null;
        mPhotoAnalysisTarget = null;
        mDetectedFaces = null;
        mFaceItr = null;
        mPhotoItr = null;
        mInputParam = null;
        mMeta = null;
        mImageCache.releaseCache();
    }

    /**
     * Timing counters; init zeroes the durations and face count and stores the current uptime in
     * mTotal.
     */
    private static class PerformanceMeasure {
        public long mDetectFace;

        public long mRecognizeFace;

        public long mCreateImage;

        public long mAnalyzeImage;

        public long mTotal;

        public long mStartTime;

        public int mFaceNum;

        public void init() {
            mDetectFace = 0;
            mRecognizeFace = 0;
            mCreateImage = 0;
            mAnalyzeImage = 0;
            mTotal = SystemClock.uptimeMillis();
            mFaceNum = 0;
        }
    }

}
