/*
 * Reads image rows from the platform media store: it resolves file paths to image ids, fetches
 * single values (storage id, orientation, display size) for one image, and maps a cursor row into
 * a MediaImageItem. Every images query goes through getImagesCursor, which passes the external
 * images URI and the caller's projection, selection and sort order to DatabaseAccessor.query. Row
 * mapping takes two steps on the same cursor: first build a column index map with
 * getImageMediaColumnsIndex, then call getImageMediaColumnsValue for each row. All members are
 * static, and the class keeps no state besides its constants.
 */
package com.velnenor.photoanalyzer.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Accesses media database.
 */
public class MediaDbAccessor {

    /**
     * External-storage images table, which is the target of every query that goes through
     * getImagesCursor.
     */
    private static Uri IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Default column set for image queries. A cursor passed to getImageMediaColumnsIndex must
     * include the id, data, size, date-taken, date-modified and orientation columns, and this
     * projection does.
     */
    private static final String[] PROJECTION_IMAGES = new String[] {
        ImageColumns._ID,
        ImageColumns.DATA,
        ImageColumns.DATE_TAKEN,
        ImageColumns.SIZE,
        ImageColumns.LATITUDE,
        ImageColumns.LONGITUDE,
        ImageColumns.ORIENTATION,
        ImageColumns.DATE_MODIFIED,
    };

    /**
     * get id list correspond to image information list.
     * @param context
     * @param fileInfos
     * @return
     */
    public static ArrayList<Long> getImageIdList(Context context, ArrayList<ImageInfoItem> fileInfos) {
        // Paths with no matching row are skipped, so the result can be shorter than fileInfos and
        // its positions need not line up with the input. A null or empty input gives an empty
        // list, and each path costs one query.
        ArrayList<Long> idList = new ArrayList<Long>();
        ContentResolver resolver = context.getContentResolver();
        if (fileInfos != null && fileInfos.size() > 0) {

            for (ImageInfoItem fileInfo : fileInfos) {
                long id = getImageId(resolver, fileInfo.path);
                if (id != -1) {
                    idList.add(id);
                }
            }
        }
        return idList;
    }

    /**
     * Get the storage ID from external DB
     *
     * @param contentResolver
     * @param path
     * @return
     */
    public static int getStorageId(final ContentResolver contentResolver, String path) {
        // Looks up the storage_id column by exact path and reads only the first row. The result
        // stays 0 when there is no row, when the cursor is null, or when one of the three caught
        // exceptions occurs, so a missing file cannot be told apart from a storage id of 0.
        Cursor cursor = null;
        int storageid = 0;
        try {
            cursor = contentResolver
                    .query(Uri.parse("content://media/external/object"), new String[] {
                        "storage_id"
                    }, "_data=?", new String[] {
                        path
                    }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                storageid = cursor.getInt(0);
            }
        // CHECKSTYLE:OFF
        } catch (UnsupportedOperationException e) {
            // CHECKSTYLE:ON
            Log.w("[Photo Analyzer]", "external volume has already been unmounted");
        // CHECKSTYLE:OFF
        } catch (IllegalArgumentException e) {
            // CHECKSTYLE:ON
            Log.w("[Photo Analyzer]", e);
        // CHECKSTYLE:OFF
        } catch (IllegalStateException e) {
            // CHECKSTYLE:ON
            Log.w("[Photo Analyzer]", e.getMessage());
        } finally {
            // Closing in finally releases the cursor after a normal read and after any caught
            // exception alike.
            if (cursor != null) {
                cursor.close();
            }
        }
        return storageid;
    }

    /**
     * Get orientation from DB
     *
     * @param contentResolver
     * @param id
     * @return
     */
    public static int getOrientation(ContentResolver contentResolver, final long id) {
        // -1 is returned when the cursor is null or has no row for the id.
        int orientation = -1;
        // The id is a long, so appending it directly gives a numeric clause such as _id = 42
        // without selection arguments.
        String where = ImageColumns._ID + " = " + id;
        String[] projection = new String[] {
                ImageColumns.ORIENTATION
        };
        Cursor cursor = MediaDbAccessor.getImagesCursor(contentResolver, projection, where, null, null);
        if (cursor != null) {
            try {
                // Throws IllegalArgumentException if the column is missing; the finally block
                // still closes the cursor.
                int orientationIndex = cursor.getColumnIndexOrThrow(ImageColumns.ORIENTATION);
                if (cursor.moveToFirst()) {
                    orientation = cursor.getInt(orientationIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return orientation;
    }

    /**
     * Get the image width and the image height
     *
     * @param contentResolver
     * @param id
     * @return
     */
    public static Point getImagePoint(ContentResolver contentResolver, long id) {
        // A new Point is (0, 0). That is the result when the cursor is null, has no row, or the
        // orientation is not 0, 90, 180 or 270.
        Point imagePoint = new Point();
        final String where = MediaStore.Images.Media._ID + " = " + id;
        final String[] projection = new String[] {
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.ORIENTATION
        };
        Cursor cursor = MediaDbAccessor.getImagesCursor(contentResolver, projection, where, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int widthIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
                    int heightIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
                    int orientationIndex =
                            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
                    int orientation = cursor.getInt(orientationIndex);
                    int width;
                    int height;
                    // CHECKSTYLE:OFF
                    switch (orientation) {
                        // CHECKSTYLE:ON
                        case 0:
                            // falls through
                        case 180:
                            width = cursor.getInt(widthIndex);
                            height = cursor.getInt(heightIndex);
                            imagePoint.set(width, height);
                            break;

                        // For a quarter turn the stored width and height are swapped so the result
                        // describes the image as displayed. For example, a row with width 4000,
                        // height 3000 and orientation 90 gives Point(3000, 4000).
                        case 90:
                            // falls through
                        case 270:
                            height = cursor.getInt(widthIndex);
                            width = cursor.getInt(heightIndex);
                            imagePoint.set(width, height);
                            break;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return imagePoint;
    }

    /**
     * Get images cursor.
     * @param contentResolver
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    public static Cursor getImagesCursor(ContentResolver contentResolver, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // The single query path for images in this class; the Context overload and getImageId both
        // delegate here.
        return DatabaseAccessor.query(contentResolver, IMAGES_URI, projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * Get images cursor.
     * @param context
     * @return
     */
    public static Cursor getImagesCursor(Context context, String selection) {
        // Uses the default projection, with no selection arguments and no sort order, so the
        // selection must be a complete clause.
        ContentResolver contentResolver = context.getContentResolver();

        return getImagesCursor(contentResolver, PROJECTION_IMAGES, selection, null, null);
    }

    /**
     * Get image items value.
     * @param cursor image cursor.
     * @param columnIndexMap image items column index.
     * @return MediaImageItem
     */
    public static MediaImageItem getImageMediaColumnsValue(Cursor cursor,
            HashMap<String, Integer> columnIndexMap) {
        // The cursor must already be on a row, and columnIndexMap must come from
        // getImageMediaColumnsIndex for this cursor. A map missing one of the six keys makes the
        // unboxing of get throw NullPointerException. A null cursor gives null. Latitude and
        // longitude are in the default projection but are not read.
        MediaImageItem imageColumnsItem;

        if (cursor == null) {
            imageColumnsItem = null;
        } else {
            imageColumnsItem = new MediaImageItem();
            imageColumnsItem.mId = cursor.getLong(columnIndexMap.get(ImageColumns._ID));
            imageColumnsItem.mData = cursor.getString(columnIndexMap.get(ImageColumns.DATA));
            imageColumnsItem.mDateModified =
                    cursor.getLong(columnIndexMap.get(ImageColumns.DATE_MODIFIED));
            imageColumnsItem.mOrientation =
                    cursor.getInt(columnIndexMap.get(ImageColumns.ORIENTATION));
            imageColumnsItem.mSize = cursor.getLong(columnIndexMap.get(ImageColumns.SIZE));
            imageColumnsItem.mDatetaken =
                    cursor.getLong(columnIndexMap.get(ImageColumns.DATE_TAKEN));
        }
        return imageColumnsItem;
    }

    /**
     * Get image items column index.
     * @param cursor image cursor.
     * @return HashMap
     */
    public static HashMap<String, Integer> getImageMediaColumnsIndex(Cursor cursor) {
        HashMap<String, Integer> columnIndexMap;
        if (cursor == null) {
            columnIndexMap = null;
        } else {
            // _ID and SIZE use getColumnIndex, which gives -1 for a missing column, while the
            // other four use getColumnIndexOrThrow and fail at once with IllegalArgumentException.
            columnIndexMap = new HashMap<String, Integer>();
            columnIndexMap.put(ImageColumns._ID, cursor.getColumnIndex(ImageColumns._ID));
            columnIndexMap.put(ImageColumns.SIZE, cursor.getColumnIndex(ImageColumns.SIZE));
            columnIndexMap
                    .put(ImageColumns.DATA, cursor.getColumnIndexOrThrow(ImageColumns.DATA));
            columnIndexMap.put(ImageColumns.DATE_TAKEN,
                    cursor.getColumnIndexOrThrow(ImageColumns.DATE_TAKEN));
            columnIndexMap.put(ImageColumns.DATE_MODIFIED,
                    cursor.getColumnIndexOrThrow(ImageColumns.DATE_MODIFIED));
            columnIndexMap.put(ImageColumns.ORIENTATION,
                    cursor.getColumnIndexOrThrow(ImageColumns.ORIENTATION));
        }
        return columnIndexMap;
    }

    /**
     * get image id from MediaStore correspond to filePath.
     * @param resolver
     * @param filePath
     * @return id
     */
    private static long getImageId(ContentResolver resolver, String filePath) {
        // -1 means no image row has this exact path. When several rows match, the id of whichever
        // row comes first is used, since no sort order is given.
        long id = -1;
        // The path is a bound argument compared with =, so quotes or percent signs in it are
        // matched literally.
        final String where = ImageColumns.DATA + " =? ";
        final String[] arg = new String[] {
            filePath
        };

        Cursor cursor = getImagesCursor(resolver, PROJECTION_IMAGES, where, arg, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndexOrThrow(ImageColumns._ID);
                    id = cursor.getLong(index);
                }
            } finally {
                cursor.close();
            }
        }
        return id;
    }

}
