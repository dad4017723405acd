/*
 * Builds and reconciles in-memory lists of image records held by an ImageCache.
 * createMediaImageCache fills the cache's media list from the media store, leaving out images
 * listed as usb-disk in the face DB. syncFaceDb and syncImageExtraDb then compare that media list
 * with rows of the metadata-status table and the image-extra table. Where a row's image id is
 * stale they fix it in the database directly, and they fill the cache's "new" and "delete" lists.
 * The media list must therefore be built first; otherwise both sync methods compare against
 * whatever that list already holds. All matching between lists relies on ImageInfoItem equality
 * through indexOf, contains and remove.
 */
package com.velnenor.photoanalyzer.sequence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.velnenor.photoanalyzer.database.FaceDbAccessor;
import com.velnenor.photoanalyzer.database.ImageExtraDbAccessor;
import com.velnenor.photoanalyzer.database.ImageInfoItem;
import com.velnenor.photoanalyzer.database.MediaDbAccessor;
import com.velnenor.photoanalyzer.database.SomcMediaExtDbAccessor;
import com.velnenor.photoanalyzer.util.Constants;
import com.velnenor.photoanalyzer.util.Utils;

import java.util.ArrayList;

class CacheFactory {
    private Context mContext;
    private ImageCache mCache;

    public CacheFactory(Context context, ImageCache cache) {
        mContext = context;
        mCache = cache;
    }

    public void syncFaceDb() {
        // A null selection reads every metadata-status row.
        Cursor metaStatusCursor = FaceDbAccessor.getImageMetadataStatusCursor(
                mContext.getContentResolver(), null);
        ArrayList<ImageInfoItem> metaDbCache = new ArrayList<ImageInfoItem>();
        createImageInfoFromImageMetaStatus(metaStatusCursor, metaDbCache);

        // The cursor is closed only after its rows have been copied into metaDbCache. It may be
        // null, which the helper also tolerates by leaving the list empty.
        if (metaStatusCursor != null) {
            metaStatusCursor.close();
        }

        // Only the new list is cleared. The delete list is never cleared in this class, so
        // repeated syncs keep appending to it.
        mCache.getNewImageMetaStatusCache().clear();
        checkDiffImagesMetaStatus(mCache.getMediaDbInfoCache(),
                metaDbCache,
                mCache.getNewImageMetaStatusCache(),
                mCache.getDeleteImageMetaStatusCache());
    }

    public void syncImageExtraDb() {
        Cursor extraCursor = getCursorExtraImageInfo();
        ArrayList<ImageInfoItem> imageExtraDbCache = new ArrayList<ImageInfoItem>();
        createImageInfoCacheFromImageExtra(extraCursor, imageExtraDbCache);

        if (extraCursor != null) {
            extraCursor.close();
        }

        mCache.getNewImageExtraCache().clear();
        checkDiffMediaImages(mCache.getMediaDbInfoCache(),
                imageExtraDbCache,
                mCache.getNewImageExtraCache(),
                mCache.getDeleteImageExtraCache());
        // Runs after the diff and drops any new entry equal to a usb-disk status entry.
        removeUsbdiskImageInfo(mCache.getNewImageExtraCache());
    }

    public void createMediaImageCache() {
        ArrayList<ImageInfoItem> usbdiskImageInfoList = FaceDbAccessor.getMediaStatusUsbdiskList(mContext);
        // The usb-disk status records are turned into media image ids. The query below leaves
        // those ids out, so such images never enter the media list.
        ArrayList<Long> usbdiskAndOperationCameIdList = MediaDbAccessor.getImageIdList(mContext,usbdiskImageInfoList);
        Cursor imageCursor = SomcMediaExtDbAccessor.getImagesCursorWithoutUsbdiskAndSomcCategorySequence(mContext,usbdiskAndOperationCameIdList);
        createImageInfoCacheFromMediaDb(imageCursor, mCache.getMediaDbInfoCache());
        if(imageCursor != null) {
            imageCursor.close();
        }
    }

    private void createImageInfoCacheFromMediaDb(Cursor imageCursor,
            ArrayList<ImageInfoItem> mediaDbCache) {
        // Cleared first, so the list reflects only this cursor's rows.
        mediaDbCache.clear();
        if (imageCursor != null) {
            int indexId = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
            int indexPath = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int indexDatetaken = imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int indexLatitude = imageCursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
            int indexLongitude = imageCursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
            int indexOrientation = imageCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            int indexDateModified = imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            int indexSize = imageCursor.getColumnIndex(MediaStore.Images.Media.SIZE);

            while (imageCursor.moveToNext()) {
                long imageId = imageCursor.getLong(indexId);
                String imagePath = imageCursor.getString(indexPath);
                long datetaken = imageCursor.getLong(indexDatetaken);
                double latitude = imageCursor.getDouble(indexLatitude);
                double longitude = imageCursor.getDouble(indexLongitude);
                int orientation = imageCursor.getInt(indexOrientation);
                int dateModified = imageCursor.getInt(indexDateModified);
                int size = imageCursor.getInt(indexSize);

                ImageInfoItem imageInfo = new ImageInfoItem();
                imageInfo.imageId = imageId;
                imageInfo.path = imagePath;
                imageInfo.dateTaken = datetaken;
                imageInfo.latitude = latitude;
                imageInfo.longitude = longitude;
                imageInfo.orientation = orientation;
                imageInfo.dateModified = dateModified;
                imageInfo.size = size;
                // Identity is derived from the path alone, through Utils.calculateIdentity.
                imageInfo.identity = Utils.calculateIdentity(imagePath);

                mediaDbCache.add(imageInfo);
            }
        }
    }

    /**
     * Returns the same list it filled; syncFaceDb ignores the return value.
     */
    private ArrayList<ImageInfoItem> createImageInfoFromImageMetaStatus(Cursor cursor, ArrayList<ImageInfoItem> faceDbCache) {
        faceDbCache.clear();
        if (cursor != null) {
            // _id is the only column that must exist: getColumnIndexOrThrow throws
            // IllegalArgumentException if it is missing, while the other columns use a plain
            // lookup.
            int indexId = cursor.getColumnIndexOrThrow("_id");
            int indexImageId = cursor.getColumnIndex("image_id");
            int indexPath = cursor.getColumnIndex("_data");
            int indexOrientation = cursor.getColumnIndex("orientation");

            while (cursor.moveToNext()) {
                long id = cursor.getLong(indexId);
                long imageid = cursor.getLong(indexImageId);
                String imagePath = cursor.getString(indexPath);
                int orientation = cursor.getInt(indexOrientation);

                ImageInfoItem imageInfo = new ImageInfoItem();
                imageInfo.id = id;
                imageInfo.imageId = imageid;
                imageInfo.path = imagePath;
                imageInfo.orientation = orientation;
                imageInfo.identity = Utils.calculateIdentity(imagePath);

                faceDbCache.add(imageInfo);
            }
        }
        return faceDbCache;
    }

    private void createImageInfoCacheFromImageExtra(Cursor cursor, ArrayList<ImageInfoItem> imageExtraDbCache) {
        imageExtraDbCache.clear();
        if (cursor != null) {
            int indexId = cursor.getColumnIndexOrThrow("_id");
            int indexImageId = cursor.getColumnIndex("image_id");
            int indexPath = cursor.getColumnIndex("_data");
            int indexOrientation = cursor.getColumnIndex("orientation");

            while (cursor.moveToNext()) {
                long id = cursor.getLong(indexId);
                long imageid = cursor.getLong(indexImageId);
                String imagePath = cursor.getString(indexPath);
                int orientation = cursor.getInt(indexOrientation);

                ImageInfoItem imageInfo = new ImageInfoItem();
                imageInfo.id = id;
                imageInfo.imageId = imageid;
                imageInfo.path = imagePath;
                imageInfo.orientation = orientation;
                imageInfo.identity = Utils.calculateIdentity(imagePath);

                imageExtraDbCache.add(imageInfo);
            }
        }
    }

    private void checkDiffImagesMetaStatus(
            ArrayList<ImageInfoItem> mediaDbInfo,
            ArrayList<ImageInfoItem> faceDbInfo,
            ArrayList<ImageInfoItem> newImageInfo,
            ArrayList<ImageInfoItem> deleteInfo) {

        // Works on a copy so the cache's media list is left intact. Each matched media entry is
        // removed from the copy, so it matches at most one status row. Whatever remains at the end
        // are media images with no status row.
        ArrayList<ImageInfoItem> mediaDbInfoClone = new ArrayList<ImageInfoItem>(mediaDbInfo);
        int size = faceDbInfo.size();
        for (int i = 0; i < size; i++) {
            ImageInfoItem search = faceDbInfo.get(i);
            int index = mediaDbInfoClone.indexOf(search);
            if (index >= 0) {
                ImageInfoItem imagesInfo = mediaDbInfoClone.remove(index);

                if (Utils.isFileExists(search.path)) {
                    // Same file and orientation but a different image id: the status row is
                    // repointed to the current media id in place, not re-queued.
                    if ((imagesInfo.imageId != search.imageId) &&
                        (imagesInfo.orientation == search.orientation)) {
                            ContentValues values = new ContentValues();
                            values.put("image_id", imagesInfo.imageId);
                            int count = FaceDbAccessor.updateImageMetadataStatus(
                                    mContext.getContentResolver(),
                                    values,
                                    search.path,
                                    search.orientation);
                            // If the update touched several rows, rows are deleted by id until one
                            // remains. For example, a count of 3 leads to two deletions.
                            while (count > 1) {
                                long id = FaceDbAccessor.getImageMetadataStatusId(
                                        mContext.getContentResolver(), imagesInfo.imageId);
                                String where = "_id" + " = " + id;
                                FaceDbAccessor.deleteImageMetadataStatus(
                                        mContext.getContentResolver(), where);
                                count--;
                            }
                    }
                }

                // A changed orientation queues the media entry as new. The old status row is
                // queued for deletion only when the image id also changed.
                if (imagesInfo.orientation != search.orientation) {
                    newImageInfo.add(imagesInfo);
                    if(imagesInfo.imageId != search.imageId){
                        deleteInfo.add(search);
                    }
                }
            } else {
                // delete from ImageMetadataStatus
                if(isTimeShiftImage(search.path) || !Utils.isFileExists(search.path)) {
                    deleteInfo.add(search);
                }
            }
        }

        // Media images with no status row become new, but only if their file still exists.
        for (ImageInfoItem info : mediaDbInfoClone) {
            if (Utils.isFileExists(info.path)) {
                newImageInfo.add(info);
            }
        }
    }

    private boolean isTimeShiftImage(String filePath) {
        boolean isTimeShiftImage = false;
        // The path prefix is tested against both the internal and the SD-card time-shift
        // directories from Constants.
        if (filePath.startsWith(Constants.getInternalTimeShift(mContext))
                || filePath.startsWith(Constants.getSdcardTimeShift(mContext))) {
            isTimeShiftImage = true;
        }
        return isTimeShiftImage;
    }

    private void checkDiffMediaImages(
            ArrayList<ImageInfoItem> mediaDbInfo, ArrayList<ImageInfoItem> imageExtraDbInfo, ArrayList<ImageInfoItem> newImageInfo, ArrayList<ImageInfoItem> deleteInfo) {

        // Unlike the metadata-status diff, a match is consumed only when the file exists. An extra
        // row whose file is gone leaves its media entry in the copy, and that entry is re-added as
        // new below.
        ArrayList<ImageInfoItem> mediaDbInfoClone = new ArrayList<ImageInfoItem>(mediaDbInfo);
        int size = imageExtraDbInfo.size();

        for (int i = 0; i < size; i++) {
            ImageInfoItem imageInfo = imageExtraDbInfo.get(i);
            int index = mediaDbInfoClone.indexOf(imageInfo);
            if (index >= 0) {
                if (Utils.isFileExists(imageInfo.path)) {
                    ImageInfoItem mediaImage = mediaDbInfoClone.remove(index);
                    if ((mediaImage.imageId != imageInfo.imageId) &&
                       (mediaImage.orientation == imageInfo.orientation)) {
                            ContentValues values = new ContentValues();
                            values.put("image_id", mediaImage.imageId);
                            ImageExtraDbAccessor.updateImageExtra(mContext.getContentResolver(), imageInfo, values);
                    }

                    // Any orientation change always queues both the media entry as new and the
                    // extra row for deletion, whether or not the ids differ.
                    if (mediaImage.orientation != imageInfo.orientation) {
                        newImageInfo.add(mediaImage);
                        deleteInfo.add(imageInfo);
                    }
                }
            } else {
                // delete from image extra
                if(isTimeShiftImage(imageInfo.path) || !Utils.isFileExists(imageInfo.path)) {
                    deleteInfo.add(imageInfo);
                }
            }
        }

        // Leftover media entries are added with no file-existence check, unlike in
        // checkDiffImagesMetaStatus.
        for (ImageInfoItem info : mediaDbInfoClone) {
            newImageInfo.add(info);
        }
    }

    private Cursor getCursorExtraImageInfo() {
        // Newest first: when several extra rows equal one media image, the newest claims it. The
        // rest fall to the unmatched branch and are deleted only for a time-shift path or a
        // missing file.
        String sortOrder = "datetaken DESC";
        return ImageExtraDbAccessor.getImageExtraCursor(mContext.getContentResolver(), null, null, sortOrder);
    }

    private void removeUsbdiskImageInfo(ArrayList<ImageInfoItem> newImageInfoCache) {
        // The usb-disk list is read again here rather than reused from createMediaImageCache.
        ArrayList<ImageInfoItem> usbdiskList = FaceDbAccessor.getMediaStatusUsbdiskList(mContext);
        for (ImageInfoItem usbdiskImageInfo : usbdiskList) {
            // remove(Object) drops only the first equal entry, so a duplicate in the new list
            // would survive.
            if(newImageInfoCache.contains(usbdiskImageInfo)) {
                newImageInfoCache.remove(usbdiskImageInfo);
            }
        }
    }
}
