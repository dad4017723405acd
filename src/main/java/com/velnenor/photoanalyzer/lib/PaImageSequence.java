/*
 * Runs a stepwise analysis of gallery images in which each doNext() call performs one step and
 * returns a status. It combines face analysis (extracting faces, then assigning clustering IDs)
 * with photo analysis (resizing, analyzing and storing a meta blob). start() reads both enable
 * settings, starts the setting watcher and calls prepare(). prepare() syncs the metadata status
 * table with the media store, queues the new images for photo analysis and picks the target URI.
 * mNextMode then walks from target selection through the face steps to the photo steps and back.
 * mStatus reports the outcome to the caller: 2 means keep calling, 3 means nothing is left and -1
 * means an error; end() stops the watcher and drops the caches.
 */
package com.velnenor.photoanalyzer.lib;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.velnenor.android.hardware.FaceDetectPicture;
import com.velnenor.android.hardware.FaceDetectPicture.ClusteringData;
import com.velnenor.android.hardware.FaceDetectPicture.ClusteringResults;
import com.velnenor.android.hardware.FaceDetectPicture.FacialMetadataResults;
import com.velnenor.android.hardware.FaceDetectPicture.JpegFileInfo;
import com.velnenor.android.hardware.FaceDetectPicture.VerifyData;
import com.velnenor.android.hardware.FaceDetectPicture.VerifyResults;
import com.velnenor.musicslideshow.lib.Image;
import com.velnenor.musicslideshow.lib.PhotoAnalyzer;
import com.velnenor.photoanalyzer.database.FaceRecognitionManager;
import com.velnenor.photoanalyzer.database.ImageMediaColumns;
import com.velnenor.photoanalyzer.database.ImagesManager;
import com.velnenor.photoanalyzer.lib.face.FrSimilarityScoreUtils;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;
import com.velnenor.photoanalyzer.provider.face.ImageMetadataStatus;
import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState;
import com.velnenor.photoanalyzer.setting.SettingUtility;
import com.velnenor.photoanalyzer.setting.SettingWatcher;
import com.velnenor.photoanalyzer.setting.SettingWatcherFactory;
import com.velnenor.photoanalyzer.storage.StorageManagerIf;
import com.velnenor.photoanalyzer.storage.StorageUtilityBase;
import com.velnenor.photoanalyzer.storage.StorageUtilityImp;
import com.velnenor.photoanalyzer.util.Constants;
import com.velnenor.photoanalyzer.util.ImageExtraUtil;
import com.velnenor.photoanalyzer.util.ImageUtil;
import com.velnenor.photoanalyzer.util.PaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Sequence whose steps share the inherited caches (face metadata cache list, new face list, new
 * image info list, delete-id list) and the inherited face detector; every step reads and writes
 * these, so the steps must run in the order that mNextMode sets.
 */
public class PaImageSequence extends PaCommonSequence {

    private static final String TAG = "[Photo Analyzer]PaImageSequence";

    /**
     * Starting value of the best-score search in doAdjustClustering; only scores strictly greater
     * than it replace it, so a face whose compare scores are all at this value or below ends up
     * with cluster 0.
     */
    private static final int SIMILALITY_SCORE_MIN = -100;

    /**
     * Next mode values, which are actual sequence steps in order to run the sequence. See
     * the doNext() method.
     */
    private static final int INITIAL_STATE = 1;
    /**
     * The normal pass runs DECIDE_TARGET_IMAGE, GET_FACE_METADATA, SET_FACE_METADATA (only for
     * status 0 images), GET_CLUSTERING_ID, ADJUST_CLUSTERING, CREATE_THUMBNAIL, GET_IMAGE_META,
     * SAVE_IMAGE_META and then DECIDE_TARGET_IMAGE again; any step whose target is null jumps
     * ahead to the next branch.
     */
    private static final int DECIDE_TARGET_IMAGE = 2;
    private static final int GET_FACE_METADATA = 3;
    private static final int SET_FACE_METADATA = 4;
    private static final int GET_CLUSTERING_ID = 5;
    private static final int ADJUST_CLUSTERING = 6;
    private static final int CREATE_THUMBNAIL = 7;
    private static final int GET_IMAGE_META = 8;
    private static final int SAVE_IMAGE_META = 9;
    /**
     * Used only after a missing source file; it re-runs start(), which rebuilds every cache and
     * resets the photo index to 0.
     */
    private static final int RESTART = 10;

    /**
     * mVerifyType starts at this value. With it, doNext uses the group-based
     * getClusteringIDforVerifyLists, prepare() skips loading the face metadata cache, and
     * doClustering and getFaceMetadata leave that cache alone.
     */
    private static final int VERIFY_TYPE_MULTI = 2;

    /**
     * Static, so all instances share it; 0 means the USB disk storage id has not been looked up
     * yet.
     */
    private static long sUsbdiskStorageId;

    /**
     * A projection of data, which are fetched from the MediaStore database for image related items.
     */
    private static final String[] PROJECTION_IMAGE_MEDIA_1 = new String[] {
            "_id",
            "_data",
            "_size",
            "datetaken",
            "orientation",
            "date_modified"
    };

    /**
     * A projection of data, which are fetched from the MediaStore database for image related items.
     */
    private static final String[] PROJECTION_IMAGE_MEDIA_2 = new String[] {
            "_data",
            "datetaken",
            "latitude",
            "longitude",
            "orientation",
            "date_modified"
    };

    /**
     * A projection of a FacialMetadata content provider. Defines "which" FacialMetadata properties
     * shall be fetched with the Cursor query.
     */
    private static final String[] PROJECTIONS_FACE_MEATADATA = new String[]{
            "_id",
            "image_id",
            "pos_x",
            "pos_y",
            "yaw",
            "ffv",
            "smile",
            "width",
            "height",
            "clustering_id",
            "original_clustering_id",
            "is_dscd",
            "is_identified"
    };

    /**
     * A projection of an ImageMetadataStatus content provider. Defines "which"
     * ImageMetadataStatus properties shall be fetched with the Cursor query.
     */
    private static final String[] PROJECTIONS_MEDIA_STATUS_FOR_DECIDE_TARGET = new String[]{
            "_id",
            "image_id",
            "status",
            "datetaken"
    };

    private static final Uri URI_CLUSTERING =
            FaceRecognitionStore.Images.Clustering.CONTENT_URI;
    private static final Uri URI_FACE_METADATA =
            FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI;
    private static final Uri URI_IMAGE_MEDIA = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri URI_MEATA_STATUS =
            FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI;
    private static final Uri URI_SETTING = FaceRecognitionStore.Setting.CONTENT_URI;

    private static final Uri URI_SIMILARITY_SCORE =
            FaceRecognitionStore.Images.SimilarityScore.CONTENT_URI;

    /**
     * Status 2 is written once an image's faces are done (or it has none), so this filter leaves
     * only images that still need face work.
     */
    private static final String WHERE_CLAUSE_FOR_DECIDE_TARGET = "status != 2";

    /**
     * Newest first, so decideTargetImage takes the most recently taken pending image from the
     * first row.
     */
    private static final String SORT_ORDER_FOR_DECIDE_TARGET = "datetaken DESC";

    /**
     * Either the whole metadata status table or, for a single-image request, one row of it;
     * decideTargetImage queries it on every pass.
     */
    private Uri mTargetUri = null;
    /**
     * Current face target; null when face analysis is off or no pending row is left, and the face
     * steps then skip straight to CREATE_THUMBNAIL.
     */
    private ImageMetadataStatus mFaceAnalysisTarget = null;
    /**
     * Current photo target, taken from the new image list at mPhotoAnalysisIndex; null sends the
     * photo steps back to DECIDE_TARGET_IMAGE.
     */
    private ImageInfoCache mPhotoAnalysisTarget;

    /**
     * Advanced only by saveImageMeta and reset to 0 by release(), so each queued image gets
     * exactly one photo pass per prepare().
     */
    private int mPhotoAnalysisIndex = 0;
    /**
     * Analyzer output of the current image, or null when none was produced or it was too large.
     */
    private byte[] mMeta = null;

    private int mNextMode = INITIAL_STATE;
    /**
     * Result of ImageUtil.resizeImage; createThumbnail treats the value 1 as an out-of-memory
     * failure.
     */
    private int mReason = 0;
    private long mStartTime = 0;
    /**
     * Returned by doNext, start and end: 2 continue, 3 no target left, -1 error, 1 not started.
     */
    private int mStatus = 2;
    private int mVerifyType = VERIFY_TYPE_MULTI;

    /**
     * SQL fragment read from the setting table's image_directory column and ANDed onto the media
     * query in prepare().
     */
    private String mWhereOfImageDir = "";

    /**
     * Set when resizing ran out of memory; saveImageMeta then skips the insert but still moves on
     * to the next image.
     */
    private boolean mIsNoMemory = false;

    /**
     * A temporary flag, which has an indication about the type of analysis that has been enabled
     * by the user. @see #isPhotoAnalysisEnabled
     */
    private volatile boolean mIsPhotoAnalysisEnabled = false;

    /**
     * A temporary flag, which has an indication about the type of analysis that has been enabled
     * by the user. @see #isFaceAnalysisEnabled()
     */
    private volatile boolean mIsFaceAnalysisEnabled = false;

    /**
     * Re-reads both enable settings when they change, so a running sequence honours a toggle at
     * the next decideTargetImage.
     */
    private SettingWatcher mSettingWatcher = null;

    /**
     * The watcher is only created here; start() starts it and end() stops it.
     */
    public PaImageSequence(Context context) {
        super(context);
        mSettingWatcher = createSettingWatcher();
    }

    /**
     * Lazy lookup of the USB disk storage id. A lookup that returns 0 is not cached, so the next
     * call tries again.
     */
    private static long getUsbdiskStorageId(Context context) {
        if (sUsbdiskStorageId == 0) {
            final StorageUtilityBase util = new StorageUtilityImp(context);
            sUsbdiskStorageId = util.getStorageId(StorageManagerIf.StorageType.EXTERNAL_USB);
        }
        return sUsbdiskStorageId;
    }

    /*
     * @see com.velnenor.photoanalyzer.lib.PaCommonSequence#doNext()
     */
    @Override
    public int doNext() {
        // Runs exactly one step for the current mNextMode; each step sets mNextMode for the
        // following call and leaves its outcome in mStatus.
        switch (mNextMode) {
            case INITIAL_STATE:
                // mNextMode is not changed here, so doNext keeps returning 1 until start() moves
                // the sequence to DECIDE_TARGET_IMAGE.
                mStatus = 1;
                break;
            case DECIDE_TARGET_IMAGE:
                decideTargetImage();
                break;
            case GET_FACE_METADATA:
                getFaceMetadata();
                break;
            case SET_FACE_METADATA:
                setFaceMetadata();
                break;
            case GET_CLUSTERING_ID:
                // The literal 2 equals VERIFY_TYPE_MULTI, so the group-based verification path
                // runs for the initial mVerifyType.
                if (mVerifyType == 2) {
                    getClusteringIDforVerifyLists();
                } else {
                    getClusteringID();
                }
                break;
            case ADJUST_CLUSTERING:
                adjustClustering();
                break;
            case CREATE_THUMBNAIL:
                createThumbnail();
                break;
            case GET_IMAGE_META:
                getAnalyzedImageMeta();
                break;
            case SAVE_IMAGE_META:
                saveImageMeta();
                break;
            case RESTART:
                // start() rebuilds the caches through prepare() and sets mNextMode to
                // DECIDE_TARGET_IMAGE again.
                start();
                break;
            default:
                // An unknown mode is fatal: error code 102 and a -1 status.
                setError(102);
                mStatus = -1;
                break;
        }

        return mStatus;
    }

    /*
     * @see com.velnenor.photoanalyzer.lib.PaCommonSequence#end()
     */
    @Override
    public int end() {
        // Stopped first so no setting callback writes the flags after the caches are released.
        mSettingWatcher.stop();
        // Both branches release; only a run that did not end in error moves analyze-state from 0
        // to 1, and only if nothing else changed it meanwhile (createThumbnail may have set 2).
        if (mStatus == -1) {
            release();
        } else {
            release();
            final Context context = getContext();
            final int state = AnalyzeState.getState(context);
            if (state == 0) {
                AnalyzeState.setState(context, "analyze-state", 1);
            }
        }
        return mStatus;
    }

    /*
     * @see com.velnenor.photoanalyzer.lib.PaCommonSequence#start()
     */
    @Override
    public int start() {
        // A null request means a full scan of every pending image, not a single one.
        mStatus = start(null);
        return mStatus;
    }

    /*
     * @see com.velnenor.photoanalyzer.lib.PaCommonSequence#start(com.velnenor.photoanalyzer.lib
     * .PaRequestParameter)
     */
    @Override
    public int start(PaRequestParameter request) {
        // The settings are read before the watcher starts, so the flags are current even if no
        // change event ever fires.
        mIsFaceAnalysisEnabled = SettingUtility.isFaceAnalysisEnable(getContext());
        mIsPhotoAnalysisEnabled = SettingUtility.isPhotoAnalysisEnable(getContext());
        mSettingWatcher.start();
        // mNextMode moves to DECIDE_TARGET_IMAGE whatever prepare returns; the caller must check
        // the returned status before calling doNext.
        mStatus = prepare(request);
        mNextMode = DECIDE_TARGET_IMAGE;
        return mStatus;
    }

    /**
     * Rebuilds all per-run state. It drops status rows of removed media, adds rows for untracked
     * images, cleans orphan clusters, resolves the target URI and fills the queue of new images
     * for photo analysis. Returns 2 on success, 3 while the media scanner is busy, and -1 with
     * error 100 when a query yields no cursor.
     */
    private int prepare(PaRequestParameter request) {
        final Context context = getContext();
        // analyze-state 0 and error code NO_ERROR are set before any early return, so a busy
        // media scanner still resets them.
        AnalyzeState.setState(context, "analyze-state", 0);
        setError(Error.NO_ERROR);
        int ret;
        // While the scanner is running, nothing is prepared and 3 ends the run at once.
        if (PhotoAnalyzerProcessState.isMediaScannerScanning(getContext()) == 2) {
            return 3;
        }
        // Clears the previous run's targets, index and caches before rebuilding them.
        release();
        final ArrayList<ImageInfoCache> mediaImageInfoCache = createMediaImageInfoCache();

        //
        // Update the metadata status table and drop entries of removed media
        //
        updateAndDeleteImagesMetaStatusTable(mediaImageInfoCache);

        // Collects the image ids already tracked into an exclusion clause; for tracked ids 5 and 9
        // it becomes "_id NOT IN (5,9)". An empty table leaves it empty, so every image qualifies.
        String where = "";
        final ContentResolver cr = getContext().getContentResolver();
        Cursor cur = FaceRecognitionManager.getImageMetadataStatusCursor(cr, null);
        if (cur == null) {
            setError(100);
            return -1;
        }
        if (cur.getCount() > 0) {
            if (cur.moveToFirst()) {
                // The flag adds a comma before every id except the first.
                boolean first = false;
                final StringBuilder builder2 = new StringBuilder();
                builder2.append("_id");
                builder2.append(" NOT IN (");
                final int indexID = cur.getColumnIndex("image_id");
                do {
                    if (first) {
                        builder2.append(",");
                    }
                    builder2.append(cur.getLong(indexID));
                    if (!first) {
                        first = true;
                    }
                } while (cur.moveToNext());
                builder2.append(")");
                where = builder2.toString();
            }
        }
        cur.close();

        // The image_directory setting narrows the media query further; with where "_id NOT IN (5)"
        // and a directory fragment D the result is "_id NOT IN (5) AND D". A null column resets
        // mWhereOfImageDir to empty.
        final String[] projections = new String[] {"image_directory"};
        cur = cr.query(URI_SETTING, projections, null, null, null);
        if (cur == null) {
            setError(100);
            return -1;
        }
        if (cur.getCount() > 0) {
            if (cur.moveToFirst()) {
                final int indexID = cur.getColumnIndex("image_directory");
                if (cur.isNull(indexID)) {
                    mWhereOfImageDir = "";
                } else {
                    mWhereOfImageDir = cur.getString(indexID);
                    final StringBuilder builder2 = new StringBuilder();
                    builder2.append(where);
                    if (!"".equals(where) && !"".equals(mWhereOfImageDir)) {
                        builder2.append(" AND ");
                    }
                    if (!"".equals(mWhereOfImageDir)) {
                        builder2.append(mWhereOfImageDir);
                    }
                    where = builder2.toString();
                }
            }
        }
        cur.close();

        //
        // Add media that are not yet in the metadata status table
        //
        cur = ImagesManager.getImagesCursorWithoutUsbdiskAndBurst(context, where);
        if (cur == null) {
            setError(100);
            return -1;
        }
        // Every media row returned is untracked, so each one gets a fresh status row built from
        // its columns.
        if (cur.moveToFirst()) {
            final HashMap<String, Integer> columnIndexs = ImagesManager.getImageMediaColumnsIndex
                    (cur);
            final ContentValues cv = new ContentValues();
            do {
                cv.clear();
                final ImageMediaColumns columns = ImagesManager.getImageMediaColumnsValue(cur,
                        columnIndexs);
                FaceRecognitionManager.setContentValuesImageMetadataStatus(getContext()
                        .getContentResolver(), cv, columns);
                cr.insert(URI_MEATA_STATUS, cv);
            } while (cur.moveToNext());
        }
        cur.close();

        // Runs after the status table is synced, so clusters left without faces by deleted media
        // are removed before clustering starts.
        FaceRecognitionStore.Images.Clustering.cleanUpOrphanCluster(cr);

        // The request URI's last segment must be a numeric image id, otherwise Long.parseLong
        // throws; the target URI then points at that image's single status row.
        if (request != null) {
            final long imageId = Long.parseLong(request.uri.getLastPathSegment());
            final long statusId =
                    FaceRecognitionManager.getImageMetadataStatusId(cr, imageId);
            mTargetUri = ContentUris.withAppendedId(URI_MEATA_STATUS, statusId);
        } else {
            mTargetUri = URI_MEATA_STATUS;
        }

        // Only the non-multi path needs every clustered face with a feature vector in memory, for
        // the pairwise compares in getClusteringID.
        if (mVerifyType != 2) {
            where = "clustering_id != 0 AND ffv IS NOT NULL";
            cur = cr.query(URI_FACE_METADATA, PROJECTIONS_FACE_MEATADATA, where, null, null);
            if (cur == null) {
                setError(100);
                return -1;
            }
            final int count = cur.getCount();
            // The moveToFirst result is not checked; the loop runs count times, so an empty cursor
            // adds nothing.
            cur.moveToFirst();
            final int idIdx = cur.getColumnIndex("_id");
            final int image_idIdx = cur.getColumnIndex("image_id");
            final int yawIdx = cur.getColumnIndex("yaw");
            final int ffvIdx = cur.getColumnIndex("ffv");
            final int clusteringId = cur.getColumnIndex("clustering_id");
            final int isDscd = cur.getColumnIndex("is_dscd");
            for (int i = 0; i < count; i++) {
                final FaceMetadataCache metadata = new FaceMetadataCache();
                metadata.id = cur.getLong(idIdx);
                metadata.image_id = cur.getLong(image_idIdx);
                metadata.yaw = cur.getFloat(yawIdx);
                metadata.ffv = cur.getBlob(ffvIdx);
                metadata.clustering_id = cur.getInt(clusteringId);
                metadata.isDiscarded = cur.getInt(isDscd);
                getFaceMetaCacheList().add(metadata);
                cur.moveToNext();
            }
            cur.close();
        }

        ret = 2;

        // Built before the new-image list, which diffMediaImages derives from it.
        createExtraImageInfoCache();

        // A single-image request queues only that image, and only if the media store still has
        // exactly one row for it.
        if (request != null) {
            final long imageId = Long.parseLong(request.uri.getLastPathSegment());
            final ImageInfoCache imageInfo = getImageInfo(imageId);
            if (imageInfo != null) {
                getNewImageInfoCache().add(imageInfo);
            }
        } else {
            diffMediaImages();
        }

        // Images on the USB disk are kept out of photo analysis, just as decideTargetImage keeps
        // them out of face analysis.
        removeUsbdiskImageInfo(getNewImageInfoCache());
        deleteUnusedImageExtra();

        // The media snapshot is needed only to sync tables and compute the diff, so it is freed
        // before the steps start.
        clearMediaImageInfoCache();

        return ret;
    }

    /**
     * Removal relies on ImageInfoCache equality; each USB entry found removes its first matching
     * element from the queue.
     */
    private void removeUsbdiskImageInfo(ArrayList<ImageInfoCache> newImageInfoCache) {
        final ArrayList<ImageInfoCache> usbdiskList =
                FaceRecognitionManager.getMediaStatusUsbdiskList(getContext());

        for (ImageInfoCache usbdiskImageInfo : usbdiskList) {
            if (newImageInfoCache.contains(usbdiskImageInfo)) {
                newImageInfoCache.remove(usbdiskImageInfo);
            }
        }
    }

    /**
     * Second clustering pass. Each new face is verified against faces whose original_clustering_id
     * equals its current clustering_id, and its clustering_id is set to the cluster of the
     * best-scoring match. The image is then marked status 2. On a null verify result or an update
     * that does not touch exactly one row, it returns without changing mNextMode or mStatus, so
     * the next doNext call repeats this step.
     */
    private void adjustClustering() {
        if (mFaceAnalysisTarget == null) {
            mNextMode = CREATE_THUMBNAIL;
            mStatus = 2;
            return;
        }
        ContentValues values = new ContentValues();
        final ContentResolver resolver = getContext().getContentResolver();

        List<PaCommonSequence.FaceMetadataCache> metadataCaches = getFaceMetaNewList();
        FaceMetadataCache metadata;
        FaceDetectPicture.ClusteringData clusteringData;
        for (Iterator<PaCommonSequence.FaceMetadataCache> iterator = metadataCaches.iterator();
             iterator.hasNext(); ) {
            metadata = iterator.next();
            clusteringData = doVerify(metadata);
            if (clusteringData == null) {
                return;
            }

            // Picks the highest score; with no usable compare faces the result is 0, which is then
            // written as the face's clustering_id.
            int setClusterId = doAdjustClustering(metadata, clusteringData);

            values.clear();
            values.put("clustering_id", setClusterId);
            final Uri faceMetadata_id_uri =
                    ContentUris.withAppendedId(URI_FACE_METADATA, metadata.id);
            int count = resolver.update(faceMetadata_id_uri, values, null, null);
            if (count == 1) {
                continue;
            }
            setError(105);
            return;
        }
        // Status 2 takes the image out of the decideTargetImage query, so it is not picked again.
        final Uri mediaStatus_id_Uri = ContentUris.withAppendedId(URI_MEATA_STATUS,
                mFaceAnalysisTarget.mId);
        values.clear();
        values.put("status", 2);
        resolver.update(mediaStatus_id_Uri, values, null, null);

        mNextMode = CREATE_THUMBNAIL;
        mStatus = 2;
    }

    /**
     * Decodes the file, converts it into an analyzer Image and recycles the bitmap after
     * conversion; returns null when decoding fails.
     */
    private Image buildImage(String path) {
        Image out = null;
        Bitmap b = ImageUtil.decodeImage(path);
        if (b != null) {
            out = ImageUtil.buildImage(b);
            b.recycle();
        }
        return out;
    }

    /**
     * The callback only refreshes the two volatile flags, so doNext sees new values without any
     * further locking.
     */
    private SettingWatcher createSettingWatcher() {
        final SettingWatcher watcher = SettingWatcherFactory.getInstance(getContext(),
                new SettingWatcher.Listener() {
                    @Override
                    public void onChange() {
                        boolean newIsFaceAnalysisEnabled =
                                SettingUtility.isFaceAnalysisEnable(getContext());
                        mIsFaceAnalysisEnabled = newIsFaceAnalysisEnabled;
                        boolean newIsPhotoAnalysisEnabled =
                                SettingUtility.isPhotoAnalysisEnable(getContext());
                        mIsPhotoAnalysisEnabled = newIsPhotoAnalysisEnabled;
                    }
                });
        return watcher;
    }

    /**
     * Writes a resized copy of the photo target, rotated by its orientation, to temp_data in the
     * thumbnails directory for the analyzer. A missing source file reports error 103 and restarts
     * the whole sequence, because the queue is stale.
     */
    private void createThumbnail() {

        if (mPhotoAnalysisTarget == null) {
            mNextMode = DECIDE_TARGET_IMAGE;
            mStatus = 2;
            return;
        }

        if (!PaUtils.isFileExists(mPhotoAnalysisTarget.path)) {
            setError(103);
            mNextMode = RESTART;
            mStatus = 2;
            return;
        }

        mIsNoMemory = false;
        // With a null path no resize runs and mReason keeps its previous value.
        if (mPhotoAnalysisTarget.path != null) {
            PaUtils.createThumbnailDir(Constants.THUMBNAILS_DIR);
            // An old temp_data from an earlier image is deleted first, so the analyzer never reads
            // stale pixels.
            PaUtils.deleteFile(Constants.THUMBNAILS_DIR + "temp_data");
            mReason = ImageUtil.resizeImage(mPhotoAnalysisTarget.path,
                    Constants.THUMBNAILS_DIR + "temp_data",
                    mPhotoAnalysisTarget.orientation);
        }

        // Out of memory is recorded but does not stop the pass; the meta step still runs and
        // saveImageMeta skips only the insert.
        if (mReason == 1) {
            mIsNoMemory = true;
            Log.w(TAG, "NO_MEMORY_ERROR...");
            AnalyzeState.setState(getContext(), "analyze-state", 2);
        }

        mNextMode = GET_IMAGE_META;
        mStatus = 2;
    }

    /**
     * Deletes the extra-table rows of images queued for deletion in one statement; ids 3 and 7
     * give "image_id IN ( 3 , 7 ) ". The list is cleared even when nothing was deleted, and a
     * negative count is only logged.
     */
    private void deleteUnusedImageExtra() {
        final int size = getDeleteImageIdCache().size();
        if (size > 0) {
            final StringBuffer where = new StringBuffer();
            where.append("image_id IN ( ");
            where.append(getDeleteImageIdCache().get(0));
            for (int i = 1; i < size; i++) {
                where.append(" , ").append(
                        getDeleteImageIdCache().get(i));
            }
            where.append(" ) ");
            final int delete = ImageExtraUtil.deleteImages(getContext().getContentResolver(),
                    where.toString());
            if (delete < 0) {
                Log.d("[Photo Analyzer]", "deleteImages =" + delete);
            }
        }
        getDeleteImageIdCache().clear();
    }

    /**
     * Returns the cluster id paired with the strictly highest score, so ties keep the earlier
     * entry. Scores [10, 40, 40] with ids [4, 6, 9] give 6. A null clusteringData gives 0.
     */
    private int doAdjustClustering(FaceMetadataCache metadataNew,
            ClusteringData clusteringData) {

        int setClusterId = 0;
        int similalityScore;
        int clusterId = 0;
        if (clusteringData != null) {
            similalityScore = SIMILALITY_SCORE_MIN;

            for (int i = 0; i < clusteringData.verifyResults.length; i++) {
                int compareSimilalityScore = clusteringData.verifyResults[i];
                if (compareSimilalityScore > similalityScore) {
                    similalityScore = compareSimilalityScore;
                    clusterId = clusteringData.clusteringResults[i];
                }
            }
            setClusterId = clusterId;
        }
        return setClusterId;
    }

    /**
     * Runs the library clustering, whose result array has one slot per compare face plus a last
     * slot for the new face. If that last id also appears among the earlier slots, the new face
     * joins that cluster. Otherwise, for example with results [3, 4, 7], a new id is allocated. A
     * last id of 0 can never be kept, because 0 also means not set, so a new id is allocated.
     */
    private int doClustering(FaceMetadataCache metadataNew,
            ClusteringData clusteringData) {

        int setClusterId = 0;
        if (clusteringData != null) {
            ClusteringResults cResults = getFaceDetect().new ClusteringResults();
            getFaceDetect().clustering(clusteringData, cResults);
            int libClusterId = cResults.clusteringResults[cResults.clusteringResults.length - 1];
            for (int i = 0; i < cResults.clusteringResults.length - 1; i++) {
                int newId = cResults.clusteringResults[i];
                if (libClusterId == newId) {
                    setClusterId = libClusterId;
                    break;
                }
            }
            if (setClusterId == 0) {
                setClusterId = (int) FrSimilarityScoreUtils.getNewClusteringId(
                        getContext().getContentResolver());
            }
            metadataNew.clustering_id = setClusterId;
            metadataNew.isDiscarded = 0;
            // Only the non-multi path keeps the in-memory cache in sync with new assignments.
            if (mVerifyType != VERIFY_TYPE_MULTI) {
                getFaceMetaCacheList().add((FaceMetadataCache) metadataNew.clone());
            }
        }
        return setClusterId;
    }

    /**
     * Builds clustering input for one new face by verifying it against every face whose
     * original_clustering_id equals the new face's clustering_id and whose clustering_id is
     * non-zero. Returns parallel arrays of scores and those faces' current clustering ids, or null
     * with error 100 when the query fails.
     */
    private ClusteringData doVerify(FaceMetadataCache metadataNew) {
        ClusteringData clusteringData = Objects.requireNonNull(getFaceDetect()).new ClusteringData();
        VerifyData srcData = getVerifyData(metadataNew);
        String selection = "original_clustering_id = " + metadataNew.clustering_id
                + " AND clustering_id != 0 ";
        Cursor cursor = getCompareDataCursor(selection);
        if (cursor == null) {
            Log.e(TAG, " doVerify():Get compare data cursor is null");
            setError(100);
            return null;
        }

        int compareFaceNum = cursor.getCount();
        int realClusterId;
        List<Byte> similalityScores = new ArrayList<>();
        List<Integer> clusterIds = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // The column index is looked up on each row, because getVerifyData(Cursor) reads
                // other columns of the same row.
                realClusterId = cursor.getInt(cursor.getColumnIndex("clustering_id"));
                VerifyResults results = Objects.requireNonNull(getFaceDetect()).new VerifyResults();

                VerifyData cmpData = getVerifyData(cursor);
                // Faces without a stored feature vector are skipped, so the score list can be
                // shorter than the row count put into faceNum.
                if (cmpData.featureVector != null && cmpData.featureVector.length > 0) {
                    getFaceDetect().verify(srcData, cmpData, results);

                    similalityScores.add(results.similalityScore);
                    clusterIds.add(realClusterId);
                }
            } while (cursor.moveToNext());
        }

        int index = 0;
        byte[] verifyResults = new byte[similalityScores.size()];
        for (Iterator<Byte> iterSimilalityScore = similalityScores.iterator();
             iterSimilalityScore.hasNext(); index++) {
            byte compareSimilalityScore = iterSimilalityScore.next();
            verifyResults[index] = compareSimilalityScore;
        }

        int index2 = 0;
        // One extra trailing slot, left at 0, keeps the clustering array layout in which the last
        // element belongs to the new face.
        int[] clusteringIdArray = new int[clusterIds.size() + 1];
        for (Iterator<Integer> iterClusterId = clusterIds.iterator(); iterClusterId.hasNext();
             index2++) {
            int clusterId = iterClusterId.next();
            clusteringIdArray[index2] = clusterId;
        }

        clusteringData.verifyResults = verifyResults;
        clusteringData.faceNum = compareFaceNum;
        clusteringData.clusteringResults = clusteringIdArray;
        cursor.close();
        return clusteringData;
    }

    /**
     * Verifies one new face against every clustered face, group by group. The sorted cursor is cut
     * into runs of equal original_clustering_id; each run is verified as a list and its single
     * score is repeated once per face in the run. Runs A with 2 faces and B with 3 give scores
     * [sA, sA, sB, sB, sB] and ids [A, A, B, B, B, 0]. Returns null with error 100 when the query
     * fails.
     */
    private ClusteringData doVerifyList(FaceMetadataCache metadataNew) {
        final ClusteringData clusteringData = Objects.requireNonNull(getFaceDetect()).
                new ClusteringData();
        final ArrayList<VerifyData> srcDataList = new ArrayList<>();
        final VerifyData srcData = getVerifyData(metadataNew);
        // A new face without a feature vector leaves the source list empty, and intermediate
        // groups are then skipped.
        if (srcData.featureVector != null && srcData.featureVector.length > 0) {
            srcDataList.add(srcData);
        }
        final String selection = "clustering_id != 0";
        final Cursor cursor = getCompareDataCursor(selection);
        if (cursor == null) {
            setError(100);
            return null;
        }

        final int compareFaceNum = cursor.getCount();
        final List<Byte> similalityScores = new ArrayList<>();
        final List<Integer> clusterIds = new ArrayList<>();

        final ArrayList<VerifyData> cmpDataList = new ArrayList<>();
        int clusterId;
        if (cursor.moveToFirst()) {
            int tmpClusterId = cursor.getInt(
                    cursor.getColumnIndex("original_clustering_id"));
            do {
                clusterId = cursor.getInt(
                        cursor.getColumnIndex("original_clustering_id"));
                /*
                 * The cursor data is sorted by "original_clustering_id ASC".
                 * Do verify when clusterId changed ( tmpClusterId != clusterId )
                 */
                if (tmpClusterId != clusterId) {
                    // A group is scored only when both lists hold data, so groups made only of
                    // faces without vectors add no entries.
                    if (srcDataList.size() > 0 && cmpDataList.size() > 0) {
                        VerifyResults results = Objects.requireNonNull(getFaceDetect()).
                                new VerifyResults();
                        getFaceDetect().verifyList(srcDataList, cmpDataList, results);
                        // The one score of the group is recorded for each of its faces.
                        for (int j = 0; j < cmpDataList.size(); j++) {
                            similalityScores.add(results.similalityScore);
                            // tmpClusterId is still the id of the group just finished; clusterId
                            // already belongs to the next one.
                            clusterIds.add(tmpClusterId);
                        }
                    }
                    tmpClusterId = clusterId;
                    cmpDataList.clear();
                }
                final VerifyData cmpData = getVerifyData(cursor);
                if (cmpData.featureVector != null && cmpData.featureVector.length > 0) {
                    cmpDataList.add(cmpData);
                }
            } while (cursor.moveToNext());
            // The loop only scores a group when the id changes, so the last group is scored here
            // after the cursor is exhausted.
            VerifyResults results = Objects.requireNonNull(getFaceDetect()).
                    new VerifyResults();
            getFaceDetect().verifyList(srcDataList, cmpDataList, results);
            // The one score of the group is recorded for each of its faces.
            for (int i = 0; i < cmpDataList.size(); i++) {
                similalityScores.add(results.similalityScore);
                clusterIds.add(clusterId);
            }
        }
        int index = 0;
        final byte[] verifyResults = new byte[similalityScores.size()];
        for (Iterator<Byte> iterSimilalityScore = similalityScores.iterator();
             iterSimilalityScore.hasNext(); index++) {
            byte compareSimilalityScore = iterSimilalityScore.next();
            verifyResults[index] = compareSimilalityScore;
        }
        final int[] clusteringIdArray = new int[clusterIds.size() + 1];
        index = 0;
        for (Iterator<Integer> iterClusterId = clusterIds.iterator(); iterClusterId.hasNext();
             index++) {
            int cId = iterClusterId.next();
            clusteringIdArray[index] = cId;
        }
        clusteringData.verifyResults = verifyResults;
        clusteringData.faceNum = compareFaceNum;
        clusteringData.clusteringResults = clusteringIdArray;
        cursor.close();
        return clusteringData;
    }

    /**
     * Runs the photo analyzer on the temp_data thumbnail and deletes the thumbnail afterwards. A
     * result is kept only when it is non-null and at most 16384 bytes long; otherwise mMeta stays
     * null and saveImageMeta stores no meta.
     */
    private void getAnalyzedImageMeta() {
        if (mPhotoAnalysisTarget == null) {
            mNextMode = DECIDE_TARGET_IMAGE;
            mStatus = 2;
            return;
        }

        byte[] meta = getImageMeta(Constants.getQssFilePath(getContext()),
                Constants.THUMBNAILS_DIR + "temp_data");
        PaUtils.deleteFile(Constants.THUMBNAILS_DIR + "temp_data");
        mMeta = null;
        if (meta != null && meta.length <= 16384) {
            mMeta = meta;
        }

        mNextMode = SAVE_IMAGE_META;
        mStatus = 2;
    }

    /**
     * Pairwise clustering for the non-multi path. Each new face is verified against every cached
     * face, all pair scores are stored in the similarity table, and the library re-clusters using
     * the cached ids plus a last slot for the new face. Cached faces whose id changed are updated
     * only when their old id has no Clustering row and they are not discarded. The new face takes
     * the last slot's id and joins the cache, so the next new face is also compared against it.
     */
    private void getClusteringID() {
        if (mFaceAnalysisTarget == null) {
            mNextMode = CREATE_THUMBNAIL;
            mStatus = 2;
            return;
        }
        final int new_count = getFaceMetaNewList().size();

        // These detector objects are reused for every compare; each verify call overwrites
        // results.similalityScore before it is read.
        final VerifyData srcData = getFaceDetect().new VerifyData();
        final VerifyData cmpData = getFaceDetect().new VerifyData();
        final VerifyResults results = getFaceDetect().new VerifyResults();
        final ClusteringData clusteringData = getFaceDetect().new ClusteringData();
        final ClusteringResults cResults = getFaceDetect().new ClusteringResults();
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        byte[] verify_results;
        int[] clustering_id_array;
        int[] clustering_id_array_tmp;
        for (int new_location = 0; new_location < new_count; new_location++) {
            FaceMetadataCache metadataNew =
                    (FaceMetadataCache) getFaceMetaNewList().get(new_location);

            // Re-read on every iteration because the cache grows by one face after each new face.
            final int cache_count = getFaceMetaCacheList().size();
            verify_results = new byte[cache_count];
            clustering_id_array = new int[cache_count + 1];
            clustering_id_array_tmp = new int[cache_count + 1];

            srcData.featureVector = metadataNew.ffv;
            srcData.yaw = metadataNew.yaw;

            for (int cache_location = 0; cache_location < cache_count; cache_location++) {
                FaceMetadataCache metadataCache =
                        (FaceMetadataCache) getFaceMetaCacheList().get(cache_location);
                cmpData.featureVector = metadataCache.ffv;
                cmpData.yaw = metadataCache.yaw;
                getFaceDetect().verify(srcData, cmpData, results);

                verify_results[cache_location] = results.similalityScore;
                clustering_id_array[cache_location] = metadataCache.clustering_id;

                int src_face_id = (int) metadataNew.id;
                int cmp_face_id = (int) metadataCache.id;
                // Pairs are stored with the larger id as src_face_id; new face 12 and cached face
                // 30 become src 30, cmp 12.
                if (src_face_id < cmp_face_id) {
                    int tmp_id = src_face_id;
                    src_face_id = cmp_face_id;
                    cmp_face_id = tmp_id;
                }
                operations.add(ContentProviderOperation.newInsert(URI_SIMILARITY_SCORE)
                        .withValue("src_face_id", src_face_id)
                        .withValue("cmp_face_id", cmp_face_id)
                        .withValue("similarity_score", results.similalityScore)
                        .build());

            }

            String selection = "src_face_id=" + metadataNew.id
                    + " OR cmp_face_id=" + metadataNew.id;
            // Old scores involving the new face are deleted before the batch insert, so only this
            // pass's rows for it remain.
            getContext().getContentResolver().delete(URI_SIMILARITY_SCORE, selection, null);

            if (operations.size() > 0) {
                // Batch failures are only logged; clustering still proceeds with the in-memory
                // scores.
                try {
                    getContext().getContentResolver()
                            .applyBatch("com.velnenor.photoanalyzer.provider.face", operations);
                } catch (RemoteException re) {
                    Log.e("[Photo Analyzer]",
                            getClass().getSimpleName()
                                    + ": Failed with RemoteException when inserting "
                                    + "SimilarityScore" + re);
                } catch (OperationApplicationException oe) {
                    Log.e("[Photo Analyzer]",
                            getClass().getSimpleName()
                                    + ": Failed "
                                    + "with OperationApplicationException "
                                    + "when inserting "
                                    + "SimilarityScore" + oe);
                } catch (Exception e) {
                    Log.e("[Photo Analyzer]",
                            getClass().getSimpleName()
                                    + ": Failed with Exception "
                                    + "when inserting "
                                    + "SimilarityScore" + e);
                }
                operations.clear();
            }

            // Snapshot of the ids before clustering, used to detect which cached faces the library
            // reassigned.
            for (int cache_location = 0; cache_location < cache_count + 1; cache_location++) {
                clustering_id_array_tmp[cache_location] = clustering_id_array[cache_location];
            }

            clusteringData.verifyResults = verify_results;
            clusteringData.faceNum = cache_count;
            clusteringData.clusteringResults = clustering_id_array;
            getFaceDetect().clustering(clusteringData, cResults);

            // Index cache_count of the returned array is the new face's id; indexes below it match
            // the cache order.
            clustering_id_array = cResults.clusteringResults;
            for (int cache_location = 0; cache_location < cache_count; cache_location++) {
                if (clustering_id_array_tmp[cache_location]
                        != clustering_id_array[cache_location]) {
                    FaceMetadataCache metadataCache =
                            (FaceMetadataCache) getFaceMetaCacheList().get(cache_location);
                    String[] projections = new String[]{"clustering_id"};
                    String where = "clustering_id=" + metadataCache.clustering_id;
                    Cursor cur =
                            getContext().getContentResolver().query(URI_CLUSTERING, projections,
                                    where, null, null);
                    if (cur == null) {
                        setError(100);
                        mStatus = -1;
                        return;
                    }
                    int count = cur.getCount();
                    cur.close();
                    // A row count of 0 means the old id has no entry in the Clustering table; only
                    // then, and for faces not discarded, is the reassignment applied.
                    if (count == 0 && metadataCache.isDiscarded == 0) {
                        metadataCache.clustering_id =
                                clustering_id_array[cache_location];

                        Uri faceMetadata_id_uri =
                                ContentUris.withAppendedId(URI_FACE_METADATA, metadataCache.id);
                        final ContentValues values = new ContentValues();
                        values.put("clustering_id",
                                clustering_id_array[cache_location]);
                        getContext().getContentResolver().update(faceMetadata_id_uri, values, null,
                                null);
                    }
                }
            }
            metadataNew.clustering_id = clustering_id_array[cache_count];
            metadataNew.isDiscarded = 0;
            // A clone is stored so that later changes to the new-list entry do not alter the
            // cache.
            getFaceMetaCacheList().add((FaceMetadataCache) metadataNew.clone());

            Uri faceMetadata_id_uri =
                    ContentUris.withAppendedId(URI_FACE_METADATA, metadataNew.id);
            final ContentValues values = new ContentValues();
            values.put("clustering_id", metadataNew.clustering_id);
            getContext().getContentResolver().update(faceMetadata_id_uri, values, null, null);
        }
        mNextMode = ADJUST_CLUSTERING;
        mStatus = 2;
    }

    /**
     * Assigns clustering ids for the multi path. Each new face is group-verified by doVerifyList,
     * and doClustering picks an existing or fresh id. Both original_clustering_id and
     * clustering_id get that id, so adjustClustering later compares against the group it joined. A
     * null verify result returns with error 100 already set, and an update that does not touch
     * exactly one row sets error 105; both leave the step to repeat.
     */
    private void getClusteringIDforVerifyLists() {
        if (mFaceAnalysisTarget == null) {
            mNextMode = CREATE_THUMBNAIL;
            mStatus = 2;
            return;
        }
        final ContentValues values = new ContentValues();
        final ContentResolver resolver = getContext().getContentResolver();

        int listSize = getFaceMetaNewList().size();
        Uri faceMetadata_id_uri;
        for (int i = 0; i < listSize; i++) {
            FaceMetadataCache metadataNew =
                    (FaceMetadataCache) getFaceMetaNewList().get(i);
            ClusteringData clusteringData = doVerifyList(metadataNew);

            if (clusteringData == null) {
                return;
            }
            int setClusterId = doClustering(metadataNew, clusteringData);

            values.clear();
            faceMetadata_id_uri =
                    ContentUris.withAppendedId(URI_FACE_METADATA, metadataNew.id);
            values.put("original_clustering_id", setClusterId);
            values.put("clustering_id", setClusterId);

            int count = resolver.update(faceMetadata_id_uri, values, null, null);
            if (count == 1) {
                continue;
            }
            setError(105);
            return;
        }

        mNextMode = ADJUST_CLUSTERING;
        mStatus = 2;
    }

    /**
     * The sort by original_clustering_id is required: doVerifyList cuts groups where this value
     * changes. Query exceptions become a null return.
     */
    private Cursor getCompareDataCursor(String selection) {
        Cursor cursor = null;
        String sortOrder = "original_clustering_id ASC, _id ASC ";
        try {
            cursor = getContext().getContentResolver().query(URI_FACE_METADATA,
                    PROJECTIONS_FACE_MEATADATA, selection, null, sortOrder);
        } catch (Exception e) {
            // A failed query is reported to the caller as a null cursor.
        }
        return cursor;
    }

    /**
     * Routes the face target by its status. Status 0 means faces were never extracted, so it goes
     * to SET_FACE_METADATA. Status 1 means faces are stored, so those with a feature vector are
     * loaded into the new list and it goes to clustering. If a status 1 image has no face rows
     * left, its status is reset to 0 and it is extracted again.
     */
    private void getFaceMetadata() {
        if (mFaceAnalysisTarget == null) {
            mNextMode = CREATE_THUMBNAIL;
            mStatus = 2;
            return;
        }

        int metadata_status = mFaceAnalysisTarget.mStatus;
        long id = mFaceAnalysisTarget.mImageId;

        FaceMetadataCache metadata;

        final ContentResolver resolver = getContext().getContentResolver();
        if (metadata_status == 0) {
            if (mVerifyType != VERIFY_TYPE_MULTI) {
                int size = getFaceMetaCacheList().size();
                // Iterates backwards so each removal does not shift entries still to be visited.
                for (int location = size - 1; location >= 0; location--) {
                    metadata = (FaceMetadataCache) getFaceMetaCacheList().get(location);
                    if (id == metadata.image_id) {
                        getFaceMetaCacheList().remove(location);
                    }
                }
            }
            mNextMode = SET_FACE_METADATA;
        } else if (1 == metadata_status) {
            final String where = "image_id=" + id;
            Cursor cur =
                    resolver.query(URI_FACE_METADATA, PROJECTIONS_FACE_MEATADATA, where, null,
                            null);
            if (cur == null) {
                setError(100);
                mStatus = -1;
                return;
            }
            final int count = cur.getCount();
            if (count == 0) {
                cur.close();
                final ContentValues values = new ContentValues();
                final Uri mediaStatus_id_Uri = ContentUris.withAppendedId(URI_MEATA_STATUS,
                        mFaceAnalysisTarget.mId);
                values.put("status", 0);
                resolver.update(mediaStatus_id_Uri, values, null, null);

                mNextMode = SET_FACE_METADATA;
                mStatus = 2;
                return;
            }

            cur.moveToFirst();
            final int idIdx = cur.getColumnIndex("_id");
            final int image_idIdx = cur.getColumnIndex("image_id");
            final int yawIdx = cur.getColumnIndex("yaw");
            final int ffvIdx = cur.getColumnIndex("ffv");
            // The list holds this image's faces only, not those of an earlier image.
            getFaceMetaNewList().clear();
            for (int location = 0; location < count; location++) {
                // Faces without a feature vector cannot be verified, so they are left out of
                // clustering.
                if (!cur.isNull(ffvIdx)) {
                    FaceMetadataCache metadataNew = new FaceMetadataCache();
                    metadataNew.id = cur.getLong(idIdx);
                    metadataNew.image_id = cur.getLong(image_idIdx);
                    metadataNew.yaw = cur.getFloat(yawIdx);
                    metadataNew.ffv = cur.getBlob(ffvIdx);
                    getFaceMetaNewList().add(metadataNew);
                }
                cur.moveToNext();
            }
            cur.close();
            mNextMode = GET_CLUSTERING_ID;
        }
        mStatus = 2;
    }

    /**
     * Reads one media store row by _id; returns null when the row is missing or the query does not
     * match exactly one row.
     */
    private ImageInfoCache getImageInfo(long imageId) {
        ImageInfoCache imageInfo = null;
        String selection = new StringBuilder().append("_id").append(" = ")
                .append(imageId).toString();

        final ContentResolver resolver = getContext().getContentResolver();
        final Cursor c = ImagesManager.getImagesCursor(
                resolver, PROJECTION_IMAGE_MEDIA_2, selection, null, null);
        if (c != null) {
            final int indexPath = c.getColumnIndex("_data");
            final int indexDatetaken = c.getColumnIndex("datetaken");
            final int indexLatitude = c.getColumnIndex("latitude");
            final int indexLongitude = c.getColumnIndex("longitude");
            final int indexOrientation = c.getColumnIndex("orientation");
            final int indexDateModified = c.getColumnIndex("date_modified");
            if (c.moveToFirst() && c.getCount() == 1) {
                final String imagePath = c.getString(indexPath);
                final long datetaken = c.getLong(indexDatetaken);
                final double latitude = c.getDouble(indexLatitude);
                final double longitude = c.getDouble(indexLongitude);
                final int orientation = c.getInt(indexOrientation);
                final int dateModified = c.getInt(indexDateModified);
                imageInfo = new ImageInfoCache();
                imageInfo.imageId = imageId;
                imageInfo.path = imagePath;
                imageInfo.dateTaken = datetaken;
                imageInfo.latitude = latitude;
                imageInfo.longitude = longitude;
                imageInfo.orientation = orientation;
                imageInfo.dateModified = dateModified;
            }
            c.close();
        }
        return imageInfo;
    }

    /**
     * Loads the QSS configuration into internal storage, configures a fresh analyzer and analyzes
     * the decoded image. The analyzer is released also when the image could not be built. Returns
     * null when decoding fails or the image has no pixel buffer.
     */
    private byte[] getImageMeta(String qssPath, String imagePath) {
        PaUtils.loadQssConfFileToInternalStorage(getContext());
        PhotoAnalyzer analyzer = new PhotoAnalyzer();
        analyzer.setup();
        analyzer.setQssConfigFile(qssPath);

        Image image = buildImage(imagePath);
        byte[] meta = null;
        if (image != null && image.bufInt32 != null) {
            meta = analyzer.analyzePhoto(image);
            image.bufInt32 = null; /* release the pixel buffer */
        }

        analyzer.release();
        return meta;
    }

    /**
     * Wraps a cached face's feature vector and yaw in a detector VerifyData; the array is shared,
     * not copied.
     */
    private VerifyData getVerifyData(FaceMetadataCache metadata) {
        VerifyData verifyData = getFaceDetect().new VerifyData();
        verifyData.featureVector = metadata.ffv;
        verifyData.yaw = metadata.yaw;
        return verifyData;
    }

    /**
     * Reads yaw and feature vector from the cursor's current row, which the caller must have
     * positioned.
     */
    private VerifyData getVerifyData(Cursor cursor) {
        VerifyData verifyData = getFaceDetect().new VerifyData();
        verifyData.yaw = cursor.getFloat(cursor.getColumnIndex("yaw"));
        verifyData.featureVector =
                cursor.getBlob(cursor.getColumnIndex("ffv"));
        return verifyData;
    }

    /**
     * Returns True or False, depending on whether the user has enabled the Face analysis or not.
     * This value is cached and updated by the setting watcher.
     *
     * @return True if the user has enabled the Face analysis. Otherwise it returns False.
     * @see #mIsFaceAnalysisEnabled
     */
    private boolean isFaceAnalysisEnabled() {
        return mIsFaceAnalysisEnabled;
    }

    /**
     * Returns True or False, depending on whether the user has enabled the Photo analysis or not.
     * This value is cached and updated by the setting watcher.
     *
     * @return True if the user has enabled the Photo analysis. Otherwise it returns False.
     * @see #mIsPhotoAnalysisEnabled
     */
    private boolean isPhotoAnalysisEnabled() {
        return mIsPhotoAnalysisEnabled;
    }

    /**
     * Picks this pass's targets. The face target is the newest status row not yet at status 2 and
     * not on the USB disk. The photo target is the queued image at mPhotoAnalysisIndex. If both
     * are null, 3 is returned and mNextMode is left as it is. Otherwise the pass starts at
     * GET_FACE_METADATA, and steps whose target is null skip ahead.
     */
    private void decideTargetImage() {
        mFaceAnalysisTarget = null;
        mPhotoAnalysisTarget = null;
        if (isFaceAnalysisEnabled()) {
            Cursor cursor = null;
            try {
                sUsbdiskStorageId = getUsbdiskStorageId(getContext());
                // With USB storage id N the filter reads "status != 2 AND storage_id != N"; it is
                // rebuilt on each pass.
                String where = WHERE_CLAUSE_FOR_DECIDE_TARGET
                        + " AND storage_id != " + sUsbdiskStorageId;
                cursor = getContext().getContentResolver().query(mTargetUri,
                        PROJECTIONS_MEDIA_STATUS_FOR_DECIDE_TARGET, where,
                        null, SORT_ORDER_FOR_DECIDE_TARGET);
                // A null cursor is fatal for the run: error code 100 and a -1 status.
                if (cursor == null) {
                    setError(100);
                    mStatus = -1;
                    return;
                }
                final int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();
                    final int idIdx = cursor.getColumnIndex("_id");
                    final int imageIdIdx = cursor.getColumnIndex("image_id");
                    final int statusIdx = cursor.getColumnIndex("status");

                    mFaceAnalysisTarget = new ImageMetadataStatus();
                    mFaceAnalysisTarget.mId = cursor.getLong(idIdx);
                    mFaceAnalysisTarget.mImageId = cursor.getLong(imageIdIdx);
                    mFaceAnalysisTarget.mStatus = cursor.getInt(statusIdx);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (isPhotoAnalysisEnabled()) {
            final ArrayList<ImageInfoCache> caches = getNewImageInfoCache();
            // The index only grows, so the photo target becomes null once the queue is used up,
            // while face targets may remain.
            if (caches.size() > mPhotoAnalysisIndex) {
                mPhotoAnalysisTarget = caches.get(mPhotoAnalysisIndex);
            }
        }

        if (mFaceAnalysisTarget == null && mPhotoAnalysisTarget == null) {
            mStatus = 3;
        } else {
            mStatus = 2;
            mNextMode = GET_FACE_METADATA;
        }
    }

    /**
     * Replaces the image's extra-table row with the current media fields and the analyzer meta.
     * The meta is added only when PaUtils.checkImageMeta accepts it. When the resize ran out of
     * memory, the old row is still deleted and no new row is inserted.
     */
    private void saveImageMeta() {
        if (mPhotoAnalysisTarget == null) {
            mNextMode = DECIDE_TARGET_IMAGE;
            mStatus = 2;
            return;
        }

        final ContentResolver resolver = getContext().getContentResolver();
        final int delete = ImageExtraUtil.deleteImages(resolver,
                mPhotoAnalysisTarget.imageId);
        // Delete and insert failures are only logged, so one bad image never stops the sequence.
        if (delete < 0) {
            Log.w(TAG, "deleteImages =" + delete);
        }
        final ContentValues values = new ContentValues();
        values.put("image_id", mPhotoAnalysisTarget.imageId);
        values.put("_data", mPhotoAnalysisTarget.path);
        values.put("datetaken", mPhotoAnalysisTarget.dateTaken);
        values.put("latitude", mPhotoAnalysisTarget.latitude);
        values.put("longitude", mPhotoAnalysisTarget.longitude);
        values.put("orientation", mPhotoAnalysisTarget.orientation);
        values.put("date_modified", mPhotoAnalysisTarget.dateModified);
        final boolean checkImageMeta = PaUtils.checkImageMeta(mMeta);
        if (checkImageMeta) {
            values.put("meta_data", mMeta);
        }

        if (!mIsNoMemory) {
            Uri uri = ImageExtraUtil.insertImages(resolver, values);
            if (uri == null) {
                Log.w(TAG, "insertImages uri is null.");
            }
        }

        // move on to the next image
        mPhotoAnalysisIndex++;
        mNextMode = DECIDE_TARGET_IMAGE;
        mStatus = 2;
    }

    /**
     * Extracts faces from the target image through the face detector. Orientation 90, 180 or 270
     * maps to rotation type 1, 2 or 3; any other value maps to 0. If the image has left the media
     * store, detection fails or no face is found, status 2 is written and the image is finished.
     * Otherwise each face without an error is inserted, added to the new list, and the status
     * becomes 1.
     */
    private void setFaceMetadata() {
        if (mFaceAnalysisTarget == null) {
            mNextMode = CREATE_THUMBNAIL;
            mStatus = 2;
            return;
        }

        final Uri image_id_uri = ContentUris.withAppendedId(URI_IMAGE_MEDIA,
                mFaceAnalysisTarget.mImageId);
        final Uri mediaStatus_id_Uri = ContentUris.withAppendedId(URI_MEATA_STATUS,
                mFaceAnalysisTarget.mId);
        FacialMetadataResults results;

        final ContentResolver resolver = getContext().getContentResolver();

        int face_num = 0;
        final Cursor cur = resolver.query(image_id_uri, PROJECTION_IMAGE_MEDIA_1, null, null, null);
        if (cur == null) {
            setError(100);
            mStatus = -1;
            return;
        }
        results = getFaceDetect().new FacialMetadataResults();
        JpegFileInfo jpegFileInfo = getFaceDetect().new JpegFileInfo();
        // The image may no longer be in the media store.
        if (cur.getCount() != 0) {
            cur.moveToFirst();

            final String pathName =
                    cur.getString(cur.getColumnIndex("_data"));
            final int orientation =
                    cur.getInt(cur.getColumnIndex("orientation"));
            cur.close();
            jpegFileInfo.pathName = pathName;
            jpegFileInfo.rotationType = 0;
            if (orientation == 90) {
                jpegFileInfo.rotationType = 1;
            } else if (orientation == 180) {
                jpegFileInfo.rotationType = 2;
            } else if (orientation == 270) {
                jpegFileInfo.rotationType = 3;
            }
            int getMetadata = getFaceDetect().makeFacialMetadata(jpegFileInfo, results);
            if (getMetadata != 0) {
                final ContentValues values = new ContentValues();
                values.put("status", 2);
                resolver.update(mediaStatus_id_Uri, values, null, null);

                mNextMode = CREATE_THUMBNAIL;
                mStatus = 2;
                return;
            }
            face_num = results.faceNum;
        } else {
            cur.close();
        }

        if (face_num == 0) {
            final ContentValues values = new ContentValues();
            values.put("status", 2);
            resolver.update(mediaStatus_id_Uri, values, null, null);

            mNextMode = CREATE_THUMBNAIL;
            mStatus = 2;
            return;
        }
        // The new list is cleared only once faces are known to exist, so it holds exactly this
        // image's inserted faces.
        getFaceMetaNewList().clear();

        final ContentValues values = new ContentValues();
        for (int location = 0; location < face_num; location++) {
            final FacialMetadataResults.FaceData facedata = results.faceData[location];

            // Faces whose errorInformation is non-zero are neither stored nor clustered.
            if (facedata.errorInformation == 0) {
                values.clear();
                values.put("image_id", mFaceAnalysisTarget.mImageId);
                values.put("pos_x", facedata.position.x);
                values.put("pos_y", facedata.position.y);
                values.put("yaw", facedata.yaw);
                values.put("ffv", facedata.featureVectore);
                values.put("smile", facedata.smileScore);
                values.put("width", facedata.position.width);
                values.put("height", facedata.position.height);
                values.put("is_identified", 0);

                final Uri insert_uri = resolver.insert(URI_FACE_METADATA, values);
                // On a failed insert, faces already inserted stay in the table while the status
                // stays unchanged; the run ends with error 104.
                if (insert_uri == null) {
                    setError(104);
                    mStatus = -1;
                    return;
                }

                FaceMetadataCache metadataNew = new FaceMetadataCache();
                // The new row id is parsed from the insert URI's last segment as an int.
                metadataNew.id = Integer.parseInt(insert_uri.getLastPathSegment());
                metadataNew.image_id = mFaceAnalysisTarget.mImageId;
                metadataNew.yaw = facedata.yaw;
                // The vector is cloned so the cache does not share the detector's result buffer.
                metadataNew.ffv = facedata.featureVectore.clone();
                getFaceMetaNewList().add(metadataNew);
            }
        }

        values.clear();
        // Status 1 records that the faces are stored, so a later pass loads them instead of
        // running detection again.
        values.put("status", 1);
        resolver.update(mediaStatus_id_Uri, values, null, null);
        mNextMode = GET_CLUSTERING_ID;
        mStatus = 2;
    }

    /**
     * Resets targets, target URI, meta and photo index, then the inherited caches; prepare() and
     * end() both rely on this before the caches are rebuilt or dropped.
     */
    private void release() {
        mFaceAnalysisTarget = null;
        mPhotoAnalysisTarget = null;
        mTargetUri = null;
        mMeta = null;
        mPhotoAnalysisIndex = 0;
        releaseCache();
    }
}
