/*
 * Keeps one shared face-detection engine and the per-instance caches that let a subclass bring the
 * image_extra and image metadata status tables in line with the media store. The constructor
 * lazily starts a single static FaceDetectPicture for all instances and records an error code if
 * that start fails. A scan reads image_extra rows with createExtraImageInfoCache and media rows
 * with createMediaImageInfoCache. diffMediaImages then matches the two lists by identity. It fills
 * the new-image list and the delete-id list, and it rewrites stale image ids as it goes.
 * Subclasses read and fill the lists through the protected getters, and releaseCache empties them
 * all.
 */
package com.velnenor.photoanalyzer.lib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import com.velnenor.android.hardware.FaceDetectPicture;
import com.velnenor.photoanalyzer.database.FaceRecognitionManager;
import com.velnenor.photoanalyzer.database.ImagesManager;
import com.velnenor.photoanalyzer.util.ImageExtraUtil;
import com.velnenor.photoanalyzer.util.PaUtils;

import java.util.ArrayList;

public abstract class PaCommonSequence extends PaSequence {
    private static final String TAG = "[Photo Analyzer]"
            + PaCommonSequence.class.getSimpleName();

    public PaCommonSequence(Context context) {
        super(context);
        try {
            // This runs after PaSequence has already set mErrorCode to NO_ERROR, so the error set
            // in the catch below is kept. A failure leaves the shared detector null, and the next
            // construction tries again.
            createFaceDetect();
        } catch (FaceDetectException e) {
            setError(Error.INTERNAL_FAILED_LIBRARY_INITIALIZE);
            Log.e("[Photo Analyzer]", getClass().getSimpleName()
                    +": createFaceDetect() throws a exception: "+e.getMessage());
        }
    }

    /**
     * One detector serves every instance and is guarded by the class lock in createFaceDetect.
     * getFaceDetect returns null until some start has succeeded.
     */
    private static FaceDetectPicture sFaceDetect = null;

    /**
     * Face Metadata Table information cache.
     */
    public static final class FaceMetadataCache implements Cloneable {
        public int clustering_id = 0;
        public long id = 0x00;
        public long image_id = 0x00;
        public byte[] ffv;
        /**
         * Defaults to 0, the value of Discard.FALSE.
         */
        public int isDiscarded = 0;
        public boolean isNewClustering_id = true;
        public float yaw = 0.0F;

        /**
         * Object.clone makes a shallow copy, and ffv is then replaced with a fresh array. Changing
         * bytes in the copy's ffv therefore leaves this entry's bytes as they were. The other
         * fields are primitives and are copied by value.
         */
        @Override
        public Object clone() {
            try {
                FaceMetadataCache cache = (FaceMetadataCache)super.clone();
                cache.ffv = new byte[ffv.length];
                for (int i = 0; i < ffv.length; i++) {
                    cache.ffv[i] = ffv[i];
                }
                return cache;
            } catch (CloneNotSupportedException e) {
                // This cannot happen because the class implements Cloneable. Wrapping it as an
                // Error means clone need not declare a checked exception.
                throw new InternalError(e.getMessage());
            }
        }

        public String toString() {
            StringBuffer str = new StringBuffer();
            str.append(getClass().getPackage().getName()+"\n");
            str.append("id=["+id+"]\n");
            str.append("image_id=["+image_id+"]\n");
            str.append("isDiscarded=["+isDiscarded+"]\n");
            str.append("isNewClustering_id=["+isNewClustering_id+"]\n");
            str.append("yaw=["+yaw+"]\n");
            return str.toString();
        }
    }

    /**
     * Image information cache.
     */
    public static final class ImageInfoCache {
        public int dateModified = 0;
        public long dateTaken = 0;
        public long imageId = 0;
        public double latitude = 0.0d;
        public double longitude = 0.0d;
        public int orientation = 0;
        public String path = null;
        public long identity;

        /**
         * Two entries are equal only when their identity values match, whatever their imageId or
         * path. The contains and indexOf calls in diffMediaImages and
         * updateAndDeleteImagesMetaStatusTable rely on this to pair a media row with an
         * image_extra or status row that may carry a different image id.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof ImageInfoCache)) return false;
            return identity == ((ImageInfoCache)o).identity;
        }

        /**
         * A constant keeps the equals/hashCode contract, since entries that are equal by identity
         * always share hash 0.
         */
        @Override
        public int hashCode() {
            return 0;
        }

        public String toString() {
            StringBuffer str = new StringBuffer();
            str.append("imageid =["+imageId+"]\n");
            str.append("path=["+path+"]\n");
            return str.toString();
        }
    }

    public static final class Discard {
        public static final int FALSE = 0;
        public static final int TRUE = 1;
    }

    /**
     * Holds the image ids of image_extra rows that have no media match. diffMediaImages fills it
     * and subclasses read it through getDeleteImageIdCache.
     */
    private final ArrayList<Long> mDeleteImageIdCache = new ArrayList<Long>();
    private final ArrayList<ImageInfoCache> mExtraImageInfoCache = new ArrayList<ImageInfoCache>();
    /**
     * Filled and read by subclasses through getFaceMetaCacheList; this class only clears it in
     * releaseCache.
     */
    private final ArrayList<FaceMetadataCache> mFaceMetadataCacheList =
            new ArrayList<FaceMetadataCache>();
    private final ArrayList<FaceMetadataCache> mFaceMetadataNewList =
            new ArrayList<FaceMetadataCache>();
    private final ArrayList<ImageInfoCache> mMediaImageInfoCache =
            new ArrayList<ImageInfoCache>();
    private final ArrayList<ImageInfoCache> mNewImageInfoCache =
            new ArrayList<ImageInfoCache>();

    /**
     * Creates Image_extra information to cache.
     */
    protected ArrayList<ImageInfoCache> createExtraImageInfoCache() {
        // Cleared first so that repeated scans do not append duplicates. The returned list is this
        // member itself, not a copy, and diffMediaImages empties it again.
        mExtraImageInfoCache.clear();
        String sortOrder = Media.DATE_TAKEN + " DESC";
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor =
                ImageExtraUtil.getImageExtraCursor(resolver, null, null, sortOrder);
        // A null cursor yields an empty list, not an error.
        if (cursor != null) {
            int indexId = cursor.getColumnIndex("image_id");
            int indexPath = cursor.getColumnIndex("_data");
            int indexDateModify = cursor.getColumnIndex("date_modified");
            int indexOrientation = cursor.getColumnIndex("orientation");

            while(cursor.moveToNext()) {
                long imageid = cursor.getLong(indexId);
                String imagePath = cursor.getString(indexPath);
                int dateModify = cursor.getInt(indexDateModify);
                int orientation = cursor.getInt(indexOrientation);

                ImageInfoCache imageInfo = new ImageInfoCache();
                imageInfo.imageId = imageid;
                imageInfo.path = imagePath;
                imageInfo.dateModified = dateModify;
                imageInfo.orientation = orientation;
                // Uses the same calculateIdentity inputs as createMediaImageInfoCache. A row and
                // its media counterpart therefore compare equal when orientation and path agree,
                // even if the image id has changed.
                imageInfo.identity = PaUtils.calculateIdentity(orientation, imagePath);
                mExtraImageInfoCache.add(imageInfo);
            }
            cursor.close();
        }
        return mExtraImageInfoCache;
    }

    /**
     * Creates Image media information to cache.
     */
    protected ArrayList<ImageInfoCache> createMediaImageInfoCache() {
        mMediaImageInfoCache.clear();
        // Only images returned by this cursor enter the media cache. diffMediaImages later treats
        // any image_extra row without a match here as deleted.
        Cursor cursor = ImagesManager.getImagesCursorWithoutUsbdiskAndBurst(getContext());
        if (cursor != null) {
            int indexId = cursor.getColumnIndex(Media._ID);
            int indexPath = cursor.getColumnIndex(Media.DATA);
            int indexDatetaken = cursor.getColumnIndex(Media.DATE_TAKEN);
            int indexLatitude = cursor.getColumnIndex(Media.LATITUDE);
            int indexLongitude = cursor.getColumnIndex(Media.LONGITUDE);
            int indexOrientation = cursor.getColumnIndex(Media.ORIENTATION);
            int indexDateModified = cursor.getColumnIndex(Media.DATE_MODIFIED);

            while(cursor.moveToNext()) {
                long imageId = cursor.getLong(indexId);
                String imagePath = cursor.getString(indexPath);
                long datetaken = cursor.getLong(indexDatetaken);
                double latitude = cursor.getDouble(indexLatitude);
                double longitude = cursor.getDouble(indexLongitude);
                int orientation = cursor.getInt(indexOrientation);
                int dateModified = cursor.getInt(indexDateModified);

                ImageInfoCache imageInfo = new ImageInfoCache();
                imageInfo.imageId = imageId;
                imageInfo.path = imagePath;
                // dateTaken holds the DATE_TAKEN value. The image_extra cache never sets it, so it
                // stays 0 there.
                imageInfo.dateTaken = datetaken;
                imageInfo.latitude = latitude;
                imageInfo.longitude = longitude;
                imageInfo.orientation = orientation;
                imageInfo.dateModified = dateModified;
                imageInfo.identity = PaUtils.calculateIdentity(orientation, imagePath);
                mMediaImageInfoCache.add(imageInfo);
            }
            cursor.close();
        }
        return mMediaImageInfoCache;
    }

    /**
     * Creates difference between the Image media information and Image_extra information
     */
    protected void diffMediaImages() {
        // collect new images
        final int imageExtraSize = mExtraImageInfoCache.size();
        // Both caches must be built before this call. A media entry goes to the new list when no
        // image_extra entry shares its identity. The scan makes one equals call for each pair of
        // media and extra entries.
        mNewImageInfoCache.clear();
        for (ImageInfoCache info : mMediaImageInfoCache) {
            if (!mExtraImageInfoCache.contains(info)) {
                mNewImageInfoCache.add(info);
            }
        }

        // find out images in the image_extra table which have been deleted from media
        mDeleteImageIdCache.clear();
        // The loop walks image_extra from the end because each pass removes element i. Going
        // backwards leaves the lower indexes still to visit unchanged. When the loop ends, the
        // extra cache is empty.
        for (int i = imageExtraSize - 1; i >= 0; i--) {
            ImageInfoCache imageInfo = mExtraImageInfoCache.get(i);
            int index = mMediaImageInfoCache.indexOf(imageInfo);
            // No media entry has this identity, so the image is gone and its image_extra id is
            // queued for deletion.
            if (index < 0) {
                mDeleteImageIdCache.add(imageInfo.imageId);
            } else {
                ImageInfoCache mediaImage = mMediaImageInfoCache.get(index);
                // This is the same image under a new id. For example, image_extra id 3 and media
                // id 5 with equal identity rewrite the row's image_id to 5. When the ids are
                // equal, nothing is written.
                if (mediaImage.imageId != imageInfo.imageId) {
                    // Update image_id
                    ContentValues values = new ContentValues();
                    values.put("image_id", mediaImage.imageId);
                    ContentResolver resolver = getContext().getContentResolver();
                    ImageExtraUtil.updateImageExtra(resolver, imageInfo, values);
                }
            }
            mExtraImageInfoCache.remove(i);
        }
    }

    /**
     * Clears the Image media information cache.
     */
    protected void clearMediaImageInfoCache() {
        // Only the media list is emptied. The new-image list built from it keeps its own
        // references to the same entries.
        mMediaImageInfoCache.clear();
    }

    /**
     * Updates/Deletes Image Metadata Status Table in DB
     * @param mediaImageInfoCache essence Image information
     */
    protected void updateAndDeleteImagesMetaStatusTable(
            ArrayList<ImageInfoCache> mediaImageInfoCache) {
        // Each metadata status row is matched by identity against the given media list. A match
        // with a different image_id gets the media id written back, keyed by path and orientation.
        // A row with no match is deleted by its image_id.
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = FaceRecognitionManager.getImageMetadataStatusCursor(resolver, null);
        if (cursor != null) {
            int indexImageId = cursor.getColumnIndexOrThrow("image_id");
            int indexPath = cursor.getColumnIndex("_data");
            int indexOrientation = cursor.getColumnIndexOrThrow("orientation");

            // One probe object is reused for every row. Only identity is set, because equals
            // compares nothing else.
            ImageInfoCache search = new ImageInfoCache();
            while(cursor.moveToNext()) {
                long imageId = cursor.getLong(indexImageId);
                String path = cursor.getString(indexPath);
                int orientation = cursor.getInt(indexOrientation);

                search.identity = PaUtils.calculateIdentity(orientation, path);
                int index = mediaImageInfoCache.indexOf(search);
                if (index >= 0) {
                    ImageInfoCache imagesInfo = mediaImageInfoCache.get(index);
                    if (imagesInfo.imageId != imageId) {
                        ContentValues values = new ContentValues();
                        values.put("image_id", imagesInfo.imageId);
                        FaceRecognitionManager.updateImageMetadataStatus(
                                resolver, values, path, orientation);
                    }
                } else {
                    // imageId is a long read from the cursor, so this where clause holds only a
                    // number.
                    String where = "image_id = "+imageId;
                    FaceRecognitionManager.deleteImageMetadataStatus(resolver, where);
                }
            }
            cursor.close();
        }
    }

    /**
     * These getters return the live member lists, so a caller's changes go straight into this
     * sequence's caches and are lost at the next clear.
     */
    protected ArrayList<Long> getDeleteImageIdCache() {
        return mDeleteImageIdCache;
    }

    protected FaceDetectPicture getFaceDetect() {
        return sFaceDetect;
    }

    protected ArrayList<FaceMetadataCache> getFaceMetaCacheList() {
        return mFaceMetadataCacheList;
    }

    protected ArrayList<FaceMetadataCache> getFaceMetaNewList() {
        return mFaceMetadataNewList;
    }

    protected ArrayList<ImageInfoCache> getNewImageInfoCache() {
        return mNewImageInfoCache;
    }

    /**
     * Empties all six caches and leaves the shared sFaceDetect untouched for other instances.
     */
    protected void releaseCache() {
        mFaceMetadataCacheList.clear();
        mFaceMetadataNewList.clear();
        mMediaImageInfoCache.clear();
        mExtraImageInfoCache.clear();
        mNewImageInfoCache.clear();
        mDeleteImageIdCache.clear();
    }

    private static void createFaceDetect() throws FaceDetectException {
        // The class lock makes the null check and the assignment atomic, so concurrent
        // constructors start at most one detector.
        synchronized (PaCommonSequence.class) {
            if (sFaceDetect == null) {
                FaceDetectPicture faceDetect = new FaceDetectPicture();
                int retValue = faceDetect.start();
                // Any nonzero start() result counts as failure. The new instance is not kept, and
                // sFaceDetect stays null.
                if (retValue != 0) {
                    throw new FaceDetectException(FaceDetectException.FAILED_INITIALIZE);
                }
                // Assigned only after a successful start, so other callers never see a detector
                // that has not started.
                sFaceDetect = faceDetect;
            }
        }
    }

    /**
    * Exception Class
    */
    public static final class FaceDetectException extends Exception {
        private static final long serialVersionUID = 1L;
        public static final String FAILED_INITIALIZE = "Failed initialize of face detect.";
        public FaceDetectException(String message) {
            super(message);
        }
    }
 }
