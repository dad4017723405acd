/*
 * Supplies face analysis with one image-metadata status row per next() call, taking rows from the
 * database before new images. It first queries the metadata status table for the newest row whose
 * status is not 2 and that lies outside the external USB storage, limited to DCIM paths in
 * camera-only mode. Only when no such row exists does it take images from the front of the
 * in-memory new-image list, insert a status row for each and return the first insert that
 * succeeds. next() returns null when neither source yields a row or when neither analysis mode is
 * enabled.
 */
package com.velnenor.photoanalyzer.sequence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.photoanalyzer.database.DatabaseAccessor;
import com.velnenor.photoanalyzer.database.FaceDbAccessor;
import com.velnenor.photoanalyzer.database.ImageInfoItem;
import com.velnenor.photoanalyzer.database.ImageMetaStatusItem;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionInternalStore;
import com.velnenor.photoanalyzer.storage.StorageManagerFactory;
import com.velnenor.photoanalyzer.storage.StorageType;
import com.velnenor.photoanalyzer.util.CameraImageChecker;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Release Metadata Analysis Target Iterator.
 * 
 */
class FaceAnalysisTargetIterator implements Iterator<ImageMetaStatusItem> {

    /** context */
    private Context mContext = null;

    /** Image Check manager */
    private CameraImageChecker mCameraImageChecker = null;

    /** Configuration */
    private ImageSequence.Configuration mConfig = null;

    /** Analysis target */
    private ArrayList<ImageInfoItem> mNewTargets = null;

    /** External USB is excluded */
    private String mUsbExcludeSelection = null;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param newImageExtra 新しく追加された画像リスト
     * @param condition 実行モード
     */
    public FaceAnalysisTargetIterator(Context context, ArrayList<ImageInfoItem> newImageExtra,
            ImageSequence.Configuration condition) {
        mContext = context;
        mNewTargets = newImageExtra;
        mConfig = condition;
        mCameraImageChecker = new CameraImageChecker(context);
        // The USB storage id is looked up once here, and the filter built from it is reused by
        // every next() query.
        long usbStorageId = StorageManagerFactory.create(context).getStorageId(
                StorageType.EXTERNAL_USB);
        mUsbExcludeSelection = getSelectionExceptUsbDisk(usbStorageId);
    }

    @Override
    public boolean hasNext() {
        // Only the pending new-image list is counted; rows still waiting in the status table do
        // not make this true.
        return (mNewTargets.size() > 0);
    }

    @Override
    public ImageMetaStatusItem next() {
        ImageMetaStatusItem target = null;
        // Full photo analysis takes priority over camera-only analysis, and if neither is enabled
        // nothing is queried or inserted.
        if (mConfig.isPhotoAnalysisEnable(mContext)) {
            // カメラ画像以外も取得する。
            target = getImageMetadataStatusFromDb(mUsbExcludeSelection);
            // Each pass removes one new image for good, even when its insert returns null, and the
            // loop ends at the first successful insert, so each call inserts at most one row.
            while ((mNewTargets.size() > 0) && (target == null)) {
                ImageInfoItem newItem = mNewTargets.remove(0);
                Uri newUri = insertImageMetadataStatus(newItem);
                if (newUri != null) {
                    // The new row id is the last path segment of the returned URI, so a URI ending
                    // in /42 yields id 42, and a non-numeric segment would throw
                    // NumberFormatException.
                    target = createImageMetadataStatus(newItem, Integer.parseInt(newUri
                            .getLastPathSegment()));
                }
            }
        } else if (mConfig.isCameraImageAnalysisEnable(mContext)) {
            // カメラ画像のみ対象にする。新規画像追加時にはカメラ画像のみ対象とする。
            target = getImageMetadataStatusFromDb(mUsbExcludeSelection
                    + getSelectionOnlyCameraImage());
            // In this mode new images that are not camera images are removed and dropped without
            // any row being inserted.
            while ((mNewTargets.size() > 0) && (target == null)) {
                ImageInfoItem newItem = mNewTargets.remove(0);
                if (mCameraImageChecker.isCameraImage(newItem.path)) {
                    Uri newUri = insertImageMetadataStatus(newItem);
                    if (newUri != null) {
                        target = createImageMetadataStatus(newItem, Integer.parseInt(newUri
                                .getLastPathSegment()));
                    }
                }
            }
        }
        return target;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Insert Metadata Status Table.
     * 
     * @param newItem Image information to insert
     * @return It is null at the time of failure
     */
    private Uri insertImageMetadataStatus(ImageInfoItem newItem) {
        Uri newUri = null;
        ContentResolver resolver = mContext.getContentResolver();
        // An existing status row for this image id (an id greater than 0) skips the insert and
        // returns null, so the caller moves on to the next new image.
        if (FaceDbAccessor.getImageMetadataStatusId(resolver, newItem.imageId) <= 0) {
            ContentValues values =
                    FaceDbAccessor.buildContentValuesImageMetadataStatus(mContext, newItem);
            newUri = FaceDbAccessor.insertImageMetadataStatus(resolver, values);
        }
        return newUri;
    }

    /**
     * Creates an ImageMetaStatusItem from the image information.
     * 
     * @param item Image information to create
     * @param id Database ID
     * @return Generated object
     */
    private ImageMetaStatusItem createImageMetadataStatus(ImageInfoItem item, int id) {
        ImageMetaStatusItem imageItem = new ImageMetaStatusItem();
        imageItem.mId = id;
        imageItem.mImageId = item.imageId;
        // Freshly inserted rows are reported as not yet analysed, matching the status value the
        // insert is expected to record.
        imageItem.mStatus = FaceRecognitionInternalStore.Images.MetadataStatus.NOT_PERFORMED;
        imageItem.mData = item.path;
        imageItem.mOrientation = item.orientation;
        return imageItem;
    }

    /**
     * Return to only query to limit camera images are targeted.
     * @return selection query
     */
    private String getSelectionOnlyCameraImage() {
        // Builds a prefix match on the file path against either DCIM root, e.g. " AND (_data like
        // '<internal DCIM>%' OR _data like '<sdcard DCIM>%' ) ".
        return " AND (" + "_data" + " like '" + mCameraImageChecker.getInternalDcim()
                + "%' OR " + "_data" + " like '" + mCameraImageChecker.getSdcardDcim()
                + "%' ) ";
    }

    /**
     * Return a query that excludes the External USB disk.
     * @param usbDiskStorageId Storage Id on the External USB disk
     * @return selection query
     */
    private String getSelectionExceptUsbDisk(long usbDiskStorageId) {
        // The leading " AND " lets this fragment follow the status clause directly, giving for
        // example "status != 2 AND storage_id != 7", with the camera fragment appended after it in
        // camera-only mode.
        return " AND " + "storage_id" + " != " + usbDiskStorageId;
    }

    /**
     * Get the next Metadata Status Item with selection.
     * 
     * @param selection additional selection, may be null
     * @return the item, or null if none is found
     */
    private ImageMetaStatusItem getImageMetadataStatusFromDb(String selection) {
        ImageMetaStatusItem imageItem;
        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder();
            where.append("status");
            where.append(" != ");
            where.append(2);
            // Any selection given here must start with " AND " because it is appended to the
            // status clause with no separator.
            if (selection != null) {
                where.append(selection);
            }
            String[] projections = {
                    "_id",
                    "image_id",
                    "status",
                    "datetaken",
                    "_data",
                    "orientation"
            };
            // Sort latest images first.
            String sortOrder = "datetaken" + " DESC";
            // Rows come back sorted by datetaken descending and only the first row is read, so
            // each call returns the newest pending image.
            cursor = DatabaseAccessor.query(
                    mContext.getContentResolver(),
                    FaceRecognitionInternalStore.Images.MetadataStatus.CONTENT_URI,
                    projections,
                    where.toString(),
                    null,
                    sortOrder);
            // A null cursor is treated the same as an empty result.
            if (cursor == null) {
                return null;
            }
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                int idIdx = cursor.getColumnIndex("_id");
                int imageIdIdx = cursor.getColumnIndex("image_id");
                int statusIdx = cursor.getColumnIndex("status");
                int dataIdx = cursor.getColumnIndex("_data");
                int orientationIdx = cursor.getColumnIndex("orientation");
                imageItem = new ImageMetaStatusItem();
                imageItem.mId = cursor.getLong(idIdx);
                imageItem.mImageId = cursor.getLong(imageIdIdx);
                imageItem.mStatus = cursor.getInt(statusIdx);
                imageItem.mData = cursor.getString(dataIdx);
                imageItem.mOrientation = cursor.getInt(orientationIdx);
                return imageItem;
            }
        } finally {
            // The cursor is closed in finally, so it is released on the early return with a row as
            // well as on the fall-through null return.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
