package com.velnenor.photoanalyzer.sequence;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.SparseArray;

import com.velnenor.android.hardware.FaceDetectPicture.VerifyData;
import com.velnenor.photoanalyzer.database.ImageInfoItem;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionInternalStore;
import com.velnenor.photoanalyzer.util.Constants;

import java.util.ArrayList;

/**
 * This class manage DB cache and some data cache.
 */
class ImageCache {
    /**
     * Shared list handed out as-is by the getter; callers fill and read it in place, and
     * releaseCache empties it.
     */
    private final ArrayList<ImageInfoItem> mMediaDbInfoCache = new ArrayList<ImageInfoItem>();

    private final ArrayList<ImageInfoItem> mNewImageExtraCache = new ArrayList<ImageInfoItem>();

    private final ArrayList<ImageInfoItem> mNewImageMetaStatusCache = new ArrayList<ImageInfoItem>();

    private final ArrayList<ImageInfoItem> mDeleteImageMetaStatusCache = new ArrayList<ImageInfoItem>();

    private final ArrayList<ImageInfoItem> mDeleteImageExtraCache = new ArrayList<ImageInfoItem>();

    private SparseArray<ArrayList<VerifyData>> mVerifyDataCache = null;

    /**
     * Get MediaDB info cache.
     * @return The MediaDB info cache
     */
    public ArrayList<ImageInfoItem> getMediaDbInfoCache() {
        return mMediaDbInfoCache;
    }

    /**
     * Get new image status cache.
     * @return The new image status cache.
     */
    public ArrayList<ImageInfoItem> getNewImageMetaStatusCache() {
        return mNewImageMetaStatusCache;
    }

    /**
     * Get new image detect data cache.
     * @return The new image face detect data cache
     */
    public ArrayList<ImageInfoItem> getNewImageExtraCache() {
        return mNewImageExtraCache;
    }

    /**
     * Get deleted image status cache.
     * @return The deleted image status cache
     */
    public ArrayList<ImageInfoItem> getDeleteImageMetaStatusCache() {
        return mDeleteImageMetaStatusCache;
    }

    /**
     * Get deleted image extra data cache.
     * @return The deleted image extra data cache
     */
    public ArrayList<ImageInfoItem> getDeleteImageExtraCache() {
        return mDeleteImageExtraCache;
    }

    /**
     * Get all face data for verify. The data is loaded once and kept until released.
     * @param cr {@link ContentResolver}
     * @return The verify data cache.
     */
    public SparseArray<ArrayList<VerifyData>> getVerifyDataCache(ContentResolver cr) {
        // Loaded lazily once; an empty result is cached too, so the provider is queried again only
        // after releaseCache.
        if (mVerifyDataCache == null) {
            mVerifyDataCache = getVerifyDataMap(cr);
        }
        return mVerifyDataCache;
    }

    /**
     * Release all cache data.
     */
    public void releaseCache() {
        mMediaDbInfoCache.clear();
        mNewImageExtraCache.clear();
        mNewImageMetaStatusCache.clear();
        mDeleteImageMetaStatusCache.clear();
        mDeleteImageExtraCache.clear();
        // Dropping the map rather than clearing it makes the next getVerifyDataCache call query
        // the provider again.
        mVerifyDataCache = null;
    }

    /**
     * Always returns a map, never null; a null or empty cursor yields an empty map.
     */
    private SparseArray<ArrayList<VerifyData>> getVerifyDataMap(ContentResolver cr) {
        SparseArray<ArrayList<VerifyData>> verifyDataMap = new SparseArray<ArrayList<VerifyData>>();
        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(Constants.CACHE_SIZE_OF_CLUSTER);
        String sortOrder = "original_clustering_id" + " ASC";

        Cursor cursor = cr.query(FaceRecognitionInternalStore.Images.FaceMetadataOptimizeForClustering.CONTENT_URI,
                null,
                null,
                whereArgs,
                sortOrder);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int orgClusterIdIndex = cursor.getColumnIndex("original_clustering_id");
                    int yawIndex = cursor.getColumnIndex("yaw");
                    int ffvIndex = cursor.getColumnIndex("ffv");

                    // Rows are sorted by cluster id, so faces of one cluster are consecutive
                    int tempClusterId = 0;
                    // Stays null until the first row with a usable vector and an id other than 0,
                    // so such rows with id 0 are dropped.
                    ArrayList<VerifyData> dataList = null;
                    do {
                        int orgClusterId = cursor.getInt(orgClusterIdIndex);

                        VerifyData verifyData = new VerifyData();
                        verifyData.yaw = cursor.getFloat(yawIndex);
                        verifyData.featureVector = cursor.getBlob(ffvIndex);

                        // Rows without a feature vector are skipped, so a cluster's list starts at
                        // its first row that has one.
                        if (verifyData.featureVector != null && 0 < verifyData.featureVector.length) {
                            if (tempClusterId != orgClusterId) {
                                dataList = new ArrayList<VerifyData>();
                                dataList.add(verifyData);
                                tempClusterId = orgClusterId;
                                // Relies on the ascending sort: a cluster id seen again after
                                // another id would replace its earlier list. Example ids 5,5,7
                                // give {5:[a,b], 7:[c]}.
                                verifyDataMap.put(tempClusterId, dataList);
                            } else {
                                if (dataList != null) {
                                    dataList.add(verifyData);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return verifyDataMap;
    }
}
