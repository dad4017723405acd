package com.velnenor.photoanalyzer.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.velnenor.android.hardware.FaceDetectPicture;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionInternalStore.Images;
import com.velnenor.photoanalyzer.storage.StorageManagerFactory;
import com.velnenor.photoanalyzer.storage.StorageType;
import com.velnenor.photoanalyzer.util.ThreadSafeSparseArray;
import com.velnenor.photoanalyzer.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the face recognition provider tables. Every query here except
 * getImageMetadataStatusCursor, which hands its cursor to the caller, closes its cursor before
 * returning, and each helper falls back to 0, -1 or an empty collection when the query yields no
 * cursor.
 */
public class FaceDbAccessor {
    private static final String TAG = "[Photo Analyzer]"
            + "[FaceDbAccessor]";
    /**
     * Upper bound on the number of original clustering id groups that getVerifyDataSparseArray
     * collects in one call.
     */
    private static final int MAX_ORIGINAL_CLUSTERING_ID_COUNT = 500;

    private static final Uri URI_IMAGE_METADATA_STATUS =
            Images.MetadataStatus.CONTENT_URI;

    private static final String[] PROJECTIONS_CLUSTERING = new String[] {
            "_id",
            "face_thumbnail_data",
            "is_preferred_detection",
            "clustering_id",
            "face_name"
    };

    private static final String[] PROJECTIONS_FACE_METADATA_PREFERRED_DETECTION = new String[] {
            "original_clustering_id",
            "clustering_id",
            "yaw",
            "ffv",
    };

    private static final String[] PROJECTIONS_FACE_METADATA_ONLY_ROWID = new String[] {
            "_id"
    };

    private static final String[] PROJECTIONS_MEDIA_STATUS = new String[] {
            "_id",
            "image_id",
            "_data",
            "orientation"
    };

    private static final String[] BASE_ID = new String[] {
            "_id"
    };

    /**
     * This method delete the selected ImageMetaStatusTable.
     * @param cResolver -ContentResolver object
     * @param where -Condition statement
     */
    public static int deleteImageMetadataStatus(ContentResolver cResolver, String where) {
        // No selection args are passed, so the where string must be complete SQL with values
        // written inline.
        return DatabaseAccessor.delete(cResolver, URI_IMAGE_METADATA_STATUS, where, null);
    }

    /**
     * This method return the CLUSTERING_ID and FACE_NAME as SparseArray
     * @param clusteringIdList -A nameless Face and Preferred Detection face Attribute
     * @return -The CLUSTERING_ID and FACE_NAME
     */
    public static SparseArray<String> getFaceNameArray(ContentResolver cResolver,
            List<Integer> clusteringIdList) {
        // The result is keyed by clustering_id. If two rows share an id, the later row's name
        // replaces the earlier one. Ids with no row are simply absent.
        SparseArray<String> nameArray = new SparseArray<String>();
        // For the list [3, 7] this builds "clustering_id IN ( 3, 7 ) ".
        StringBuffer where = new StringBuffer("clustering_id");
        where.append(" IN ( ");
        where.append(listToCommaSeparatedString(clusteringIdList));
        where.append(" ) ");
        final Cursor cursor = DatabaseAccessor.query(cResolver, Images.Clustering.CONTENT_URI,
                PROJECTIONS_CLUSTERING, where.toString() , null, null);
        if (cursor != null) {
            try {
                int idxClustering = cursor.getColumnIndex("clustering_id");
                int idxName = cursor.getColumnIndex("face_name");
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(idxClustering);
                    String name = cursor.getString(idxName);
                    nameArray.put(id, name);
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, e.getMessage());
            } finally {
                cursor.close();
            }
        }
        return nameArray;
    }


    /**
     * This method return the Number of analyzed Media Images.
     * @param cResolver -ContentResolver object.
     * @return -Number of Media Image.
     */
    public static int getCountOfAnalyzedImages(
            ContentResolver cResolver) {
        int count = 0;
        // Only rows with status 2 are counted. The count is the size of the cursor, not a COUNT
        // query.
        String where = "status = 2";
        Cursor cursor = DatabaseAccessor.query(cResolver, URI_IMAGE_METADATA_STATUS,
                BASE_ID, where, null, null);
        if (cursor != null) {
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Get row count of UnnameFaceMetadata
     * @param cResolver
     * @return row count
     */
    public static int getCountUnnameFaceMetadata(ContentResolver cResolver) {
        String where = "is_identified = 0";
        Cursor cursor = DatabaseAccessor.query(cResolver, Images.FaceMetadata.CONTENT_URI,
                PROJECTIONS_FACE_METADATA_ONLY_ROWID,
                where, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Get row count of the named Face
     * @param cResolver -ContentResolver object.
     * @return row count
     */
    public static int getCountFaceName(ContentResolver cResolver) {
        // Every row of the Clustering table is counted, with no filter.
        Cursor cursor = DatabaseAccessor.query(cResolver, Images.Clustering.CONTENT_URI,
                PROJECTIONS_CLUSTERING, null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Get new clustering ID
     * @param cResolver -ContentResolver object.
     * @return -new clustering ID.
     */
    public static int getNewClusteringId(ContentResolver cResolver) {
        // This stays 0 only when the query returns no cursor. An empty table yields 1.
        int new_clustering_id = 0;
        String[] projections = {
                "clustering_id"
        };
        // The descending sort puts the largest id first, so the new id is max + 1. For example, a
        // largest id of 41 gives 42. CONTENT_ALL_URI is queried.
        String sort_order = "clustering_id" + " DESC";
        Cursor cursor = DatabaseAccessor.query(cResolver,
                Images.FaceMetadata.CONTENT_ALL_URI, projections, null, null,
                sort_order);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idx_clustering_id =
                        cursor.getColumnIndex("clustering_id");
                new_clustering_id = cursor.getInt(idx_clustering_id) + 1;
            } else {
                new_clustering_id = 1;
            }
            cursor.close();
        }
        return new_clustering_id;
    }

    /**
     * Get new original clustering ID
     * @param cResolver -ContentResolver object.
     * @return -original clustering ID.
     */
    public static int getNewOriginalClusteringId(ContentResolver cResolver) {
        // Same scheme as getNewClusteringId, applied to original_clustering_id: 0 with no cursor,
        // 1 on an empty table, otherwise max + 1.
        int new_original_clustering_id = 0;
        String[] projections = {
                "original_clustering_id"
        };
        String sort_order =
                "original_clustering_id" + " DESC";
        Cursor cursor = DatabaseAccessor.query(cResolver,
                Images.FaceMetadata.CONTENT_ALL_URI, projections, null, null,
                sort_order);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idx_original_clustering_id =
                        cursor.getColumnIndex("original_clustering_id");
                new_original_clustering_id = cursor.getInt(idx_original_clustering_id) + 1;
            } else {
                new_original_clustering_id = 1;
            }
            cursor.close();
        }
        return new_original_clustering_id;
    }

    /**
     * This method return the Clustering Id data.
     * @param cResolver -ContentResolver object.
     * @param selection -Condition statement
     * @return -Clustering Id data.
     */
    public static ThreadSafeSparseArray getVerifyDataSparseArray(ContentResolver cResolver,
            String selection) {
        // Groups feature rows by original_clustering_id into lists of VerifyDataEx, each carrying
        // its own clustering_id, yaw and ffv.
        ThreadSafeSparseArray verifyDataSpArray = new ThreadSafeSparseArray();
        // The descending order by original_clustering_id keeps each id's rows contiguous, which
        // the grouping loop below relies on. When the cap is hit, it also keeps the highest ids.
        Cursor cursor = DatabaseAccessor.query(
                cResolver,
                Images.FaceMetadataPreferredDetection.CONTENT_ALL_URI,
                PROJECTIONS_FACE_METADATA_PREFERRED_DETECTION,
                selection,
                null,
                "original_clustering_id"
                        + " DESC "
                       );
        if (cursor != null) {
            try {
                final int idx_original_clustering_id = cursor
                        .getColumnIndexOrThrow("original_clustering_id");
                final int idx_clustering_id = cursor
                        .getColumnIndexOrThrow("clustering_id");
                final int idx_yaw = cursor
                        .getColumnIndexOrThrow("yaw");
                final int idx_ffv = cursor
                        .getColumnIndexOrThrow("ffv");
                // Sentinel that the first row's id is compared against, so that the first row
                // opens the first list.
                int original_clustering_id = Integer.MIN_VALUE + 1;
                ArrayList<FaceDetectPicture.VerifyData> vdList = null;
                // Number of groups already stored in verifyDataSpArray.
                int groupCount = 0;
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(idx_original_clustering_id);
                    VerifyDataEx cmpData = new VerifyDataEx();
                    cmpData.clusteringId = cursor.getInt(idx_clustering_id);
                    cmpData.yaw = cursor.getFloat(idx_yaw);
                    cmpData.featureVector = cursor.getBlob(idx_ffv);
                    if (original_clustering_id != id) {
                        // Start a new list when the original clustering id changes.
                        if (vdList != null) {
                            verifyDataSpArray.put(original_clustering_id, vdList);
                            // The break happens when a new id appears after 500 groups are stored.
                            // With 501 distinct ids, only the 500 highest are returned.
                            if (++groupCount >= MAX_ORIGINAL_CLUSTERING_ID_COUNT) {
                                break;
                            }
                        }
                        vdList = new ArrayList<FaceDetectPicture.VerifyData>();
                    }
                    if (vdList != null) {
                        vdList.add(cmpData);
                    }
                    original_clustering_id = id;
                }
                // This stores the last open group. After a break it re-stores the same list under
                // the same key, which changes nothing.
                if (vdList != null) {
                    verifyDataSpArray.put(original_clustering_id, vdList);
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, e.getMessage());
            } finally {
                cursor.close();
            }
        }
        return verifyDataSpArray;
    }

    /**
     * This method return the cursor Object from Image_Metadata_Status table.
     * @param cResolver
     * @param where -Condition statement
     * @return
     */
    public static Cursor getImageMetadataStatusCursor(ContentResolver cResolver, String where) {
        return DatabaseAccessor.query(cResolver, URI_IMAGE_METADATA_STATUS,
                PROJECTIONS_MEDIA_STATUS, where, null, null);
    }

    /**
     * This method return the ID number
     * @param cResolver
     * @param imageid -Target image id
     * @return -ID number
     */
    public static long getImageMetadataStatusId(ContentResolver cResolver, long imageid) {
        long id = 0;
        StringBuilder where = new StringBuilder("image_id")
        .append(" = ").append(imageid);
        // The descending _id order means that, when several rows share one image_id, the highest
        // _id is returned. The result is 0 when no row matches.
        Cursor cursor = DatabaseAccessor.query(cResolver, URI_IMAGE_METADATA_STATUS, BASE_ID,
                where.toString(), null, "_id" + " DESC ");
        if (cursor != null) {
            final int idxId = cursor.getColumnIndexOrThrow(
                    "_id");
            if (cursor.moveToFirst()) {
                id = cursor.getLong(idxId);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * This method returns the list of images on the USB disk.
     * @param context -context
     * @return Image list of the USB disk
     */
    public static ArrayList<ImageInfoItem> getMediaStatusUsbdiskList(Context context) {
        ArrayList<ImageInfoItem> searchedImageList = new ArrayList<ImageInfoItem>();
        ContentResolver cResolver = context.getContentResolver();
        // Only rows whose storage_id equals the id of the external USB storage are selected.
        StringBuilder where = new StringBuilder("storage_id")
                .append(" == ").append(
                        StorageManagerFactory.create(context).getStorageId(StorageType.EXTERNAL_USB));
        Cursor cursor = getImageMetadataStatusCursor(cResolver, where.toString());
        if (cursor != null) {
            final int idxImageId =
                    cursor.getColumnIndexOrThrow("image_id");
            final int idxPath =
                    cursor.getColumnIndexOrThrow("_data");
            final int idxOrientation =
                    cursor.getColumnIndexOrThrow("orientation");
            ImageInfoItem item = null;
            while (cursor.moveToNext()) {
                item = new ImageInfoItem();
                item.imageId = cursor.getLong(idxImageId);
                item.path = cursor.getString(idxPath);
                item.orientation = cursor.getInt(idxOrientation);
                // identity is derived from the path, and ImageInfoItem.equals compares only
                // identity.
                item.identity = Utils.calculateIdentity(item.path);
                searchedImageList.add(item);
            }
            cursor.close();
        }
        return searchedImageList;
    }

    /**
     * This method return the face area that detect the face on the picture.
     * At most five are returned, sorted by size down.
     * @param cResolver
     * @param imageId  -Target image id
     * @return -Face area list
     */
    public static ArrayList<Rect> getFaceRect(ContentResolver cResolver,
            long imageId) {
        // At most five rectangles are returned, largest area first. The list is empty when the
        // image has no face rows.
        ArrayList<Rect> rectList = new ArrayList<Rect>();
        StringBuilder where = new StringBuilder("image_id")
        .append(" = ").append(imageId);
        String[] projections = new String[] {
                "pos_x",
                "pos_y",
                "width",
                "height",
        };
        // LIMIT is appended to the sort order, which becomes "width * height DESC  LIMIT 5" in the
        // query.
        StringBuilder order = new StringBuilder();
        order.append("width");
        order.append(" * ");
        order.append("height");
        order.append(" DESC ");
        order.append(" LIMIT ");
        order.append(5);
        Cursor cursor = DatabaseAccessor.query(cResolver, Images.FaceMetadata.CONTENT_URI,
                projections, where.toString(), null, order.toString());
        if (cursor != null) {
            try {
                final int idxX =
                        cursor.getColumnIndex("pos_x");
                final int idxY =
                        cursor.getColumnIndex("pos_y");
                final int idxWidth =
                        cursor.getColumnIndex("width");
                final int idxHeight =
                        cursor.getColumnIndex("height");
                if (cursor.moveToFirst()) {
                    do {
                        Rect area = new Rect();
                        area.left = cursor.getInt(idxX);
                        area.top = cursor.getInt(idxY);
                        // Rect right and bottom are left plus width and top plus height. For
                        // example, pos (10, 20) with size 30x40 gives Rect(10, 20, 40, 60).
                        area.right = area.left + cursor.getInt(idxWidth);
                        area.bottom = area.top + cursor.getInt(idxHeight);
                        rectList.add(area);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return rectList;
    }

    /**
     * This method return the orientation of the photo.
     * @param cResolver
     * @param imageId -Target image id
     * @return -Orientation
     */
    public static int getOrientation(ContentResolver cResolver, long imageId) {
        // -1 means no row or no cursor, which keeps it apart from a stored orientation of 0.
        int orientation = -1;
        StringBuilder where = new StringBuilder("image_id")
        .append(" = ").append(imageId);
        String[] projections = new String[] {
                "orientation",
        };
        Cursor cursor = DatabaseAccessor.query(cResolver, Images.MetadataStatus.CONTENT_URI,
                projections, where.toString(), null, null);
        if (cursor != null) {
            try {
                final int idxOrientation =
                        cursor.getColumnIndex("orientation");
                if (cursor.moveToFirst()) {
                    orientation = cursor.getInt(idxOrientation);
                }
            } finally {
                cursor.close();
            }
        }
        return orientation;
    }

    /**
     * This method insert media information to the ImageMetaStatusTable.
     * @param cResolver -ContentResolver object
     * @param values -The values to be inserted
     * @return -The "Content Uri" of inserted data
     */
    public static Uri insertImageMetadataStatus(ContentResolver cResolver, ContentValues values) {
        return DatabaseAccessor.insert(cResolver, URI_IMAGE_METADATA_STATUS, values);
    }

    /**
     * Make ContentValues from ImageInfoItem.
     * @param context -Application context object
     * @param item -Make ContentValues based on this item.
     */
    public static ContentValues buildContentValuesImageMetadataStatus(Context context,
            ImageInfoItem item) {
        ContentValues values = new ContentValues();
        values.put("image_id", item.imageId);
        values.put("_data", item.path);
        values.put("storage_id",
                StorageManagerFactory.create(context).getStorageId(item.path));
        values.put("size", item.size);
        values.put("datetaken", item.dateTaken);
        values.put("date_modified", item.dateModified);
        values.put("orientation", item.orientation);
        return values;
    }

    /**
     * Make ContentValues from MediaImageItem.
     * @param context -Application context object
     * @param item -Make ContentValues based on this item.
     */
    public static ContentValues buildContentValuesImageMetadataStatus(Context context,
            MediaImageItem item) {
        ContentValues values = new ContentValues();
        values.put("image_id", item.mId);
        values.put("_data", item.mData);
        values.put("storage_id",
                StorageManagerFactory.create(context).getStorageId(item.mData));
        values.put("size", item.mSize);
        values.put("datetaken", item.mDatetaken);
        values.put("date_modified", item.mDateModified);
        values.put("orientation", item.mOrientation);
        return values;
    }

    /**
     * Update method by the combined path string and Orientation.
     * @param cResolver
     * @param values -Update content
     * @param path -Target path
     * @param orientation -Target orientation
     * @return -Update rows
     */
    public static int updateImageMetadataStatus(ContentResolver cResolver,
            ContentValues values, String path, int orientation) {
        // The orientation is written inline as a number, while the path is bound through "?" so
        // quotes in a path need no escaping. A row matches only when both are equal.
        StringBuilder where = new StringBuilder("orientation")
        .append(" = ").append(orientation).append(" AND ")
        .append("_data").append(" = ? ");
        String[] arg = new String[] {
                path,
        };
        return updateImageMetadataStatus(cResolver, values, where.toString(), arg);
    }

    /**
     * This method update the "Clustering Id" and "Name" of nameless Face.
     * @param cResolver
     * @param values
     * @param where
     * @return -Update rows
     */
    public static int updateClustering(ContentResolver cResolver, ContentValues values,
            String where) {
        // The where string must be complete SQL because no selection args are passed.
        return DatabaseAccessor.update(cResolver, Images.Clustering.CONTENT_URI,
                values, where, null);
    }

    private static int updateImageMetadataStatus(ContentResolver cResolver,
            ContentValues values, String where, String[] args) {
        return DatabaseAccessor.update(cResolver, URI_IMAGE_METADATA_STATUS,
                values, where, args);
    }

    /**
     * This method convert the "List< Integer >" to a comma separated "String".
     * @param clusteringIdList -List of Integer
     * @return -"String" object.
     */
    public static String listToCommaSeparatedString(List<Integer> clusteringIdList) {
        // For [3, 7, 9] this returns "3, 7, 9". A null or empty list returns "".
        StringBuilder sb = new StringBuilder();
        if (clusteringIdList != null) {
            int size = clusteringIdList.size();
            int count = size - 1;
            for (int i = 0; i < size; ++i) {
                sb.append(clusteringIdList.get(i));
                // Appends a separator after every element except the last, so there is no trailing
                // comma.
                if (i != count) {
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Add Clustering ID to the VerifyData.
     * This Class is used to read
     * 'Preferred Detection = 1' data of FaceMetadataPreferredDetection Table.
     */
    public static class VerifyDataEx extends FaceDetectPicture.VerifyData {
        /**
         * clusteringId starts at 0 until it is set from the clustering_id column.
         */
        public int clusteringId;
        public VerifyDataEx() {
            super();
            clusteringId = 0;
        }
    }

    /**
     * Storage class for one person information.
     */
    public static class NameEntry {
        public int mRowId;
        public String mName;
        public boolean mIsPreferredDetection ;
        public String mFacePath;

        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("\n" + this.getClass().getName() +"\n");
            buff.append("rowId=["+mRowId+"]\n");
            buff.append("name=["+mName+"]\n");
            buff.append("isRegistered=["+mIsPreferredDetection+"]\n");
            buff.append("facePath=["+mFacePath+"]\n");
            return buff.toString();
        }
    }

    /**
     * Storage class for named person information.
     */
    public static class NameInfo {
        private int mCheckedNameCount;
        private final ArrayList<NameEntry> mNameEntryList;
        public NameInfo() {
            mNameEntryList = new ArrayList<NameEntry>();
            mCheckedNameCount = 0;
        }
        public void setCheckedNameCount(int count) {
            mCheckedNameCount = count;
        }
        public int getCheckedNameCount() {
            return mCheckedNameCount;
        }
        public ArrayList<NameEntry> getNameEntryList() {
            return mNameEntryList;
        }
    }
}
