/*
 * Runs MediaStore image queries through DatabaseUtil and builds the SQL selection strings that
 * filter them. The selections drop images stored under the USB disk path, add back USB disk images
 * that FaceRecognitionManager lists (matched by path and orientation), and drop every id that
 * FilesManager reports as an MPO or burst file. A caller gets a cursor with PROJECTION_IMAGES,
 * calls getImageMediaColumnsIndex once to map column names to indexes, and then calls
 * getImageMediaColumnsValue for each row. The USB disk path is resolved once and kept in
 * sUsbdiskPath, which every call shares.
 */
package com.velnenor.photoanalyzer.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.velnenor.photoanalyzer.lib.PaCommonSequence;
import com.velnenor.photoanalyzer.storage.StorageUtilityBase;
import com.velnenor.photoanalyzer.storage.StorageUtilityImp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ImagesManager class manages "images" table operations.
 */
public class ImagesManager {

    private static final boolean DEBUG = false;

    private static final String TAG = "[Photo Analyzer]:[ImagesManager]";

    /**
     * Set lazily by buildUsbdiskFilterSelection and kept for the life of the process once it is
     * non-null. While no USB disk path is reported it stays null, so the path is looked up again
     * on every call.
     */
    private static String sUsbdiskPath = null;

    /** The media store images URI */
    private static Uri IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /** the MediaColumns projection of images table */
    private static final String[] PROJECTION_IMAGES = new String[] {
            "_id", "_data", "datetaken", "_size",
            "latitude", "longitude", "orientation",
            "date_modified"
    };

    /**
     * Gets images cursor.
     *
     * @param resolver The application's content resolver accessing the database.
     * @param projection The projection to return.
     * @param selection The selection for filtering.
     * @param selectionArgs The selectionArgs for filtering.
     * @param sortOrder The sort order.
     * @return Returns the cursor to the queried database.
     */
    public static Cursor getImagesCursor(ContentResolver resolver, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // The caller owns the returned cursor and must close it, as getImageId does.
        return DatabaseUtil.query(resolver, IMAGES_URI, projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * Gets images cursor.
     *
     * @param context The Context
     * @param selection Additional where clause
     * @return Returns the cursor to the queried database.
     */
    public static Cursor getImagesCursor(Context context, String selection) {
        ContentResolver resolver = context.getContentResolver();
        // Uses the full PROJECTION_IMAGES with no selection arguments and the provider's default
        // order, so a null selection returns every image row.
        return getImagesCursor(resolver, PROJECTION_IMAGES, selection, null, null);
    }

    /**
     * Gets images cursor without usbdisk and burst images.
     *
     * @param context The Context
     * @return Returns the cursor to the queried database.
     */
    public static Cursor getImagesCursorWithoutUsbdiskAndBurst(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Newest images come first.
        String orderBy = "datetaken" + " DESC";
        // An empty string when no USB disk path is known, so every image passes and the id list
        // below is not added.
        String selection = ImagesManager.buildUsbdiskFilterSelection(context);
        String targetImageIds = ImagesManager.buildNeedtoSupportUsbdiskImageIdSelection(context);
        if (targetImageIds != null && targetImageIds.trim().length() > 0) {
            if (selection != null && selection.trim().length() > 0) {
                // ORing the id list brings back the listed USB disk images that the path filter
                // excluded, e.g. " ( _data not like '/mnt/usb%/%' ) OR  ( _id IN (5,9 ) ) ".
                selection = selection + " OR " + targetImageIds;
            }
        }
        String burstSelection = ImagesManager.buildBurstFilterSelection(resolver);

        if (burstSelection != null && burstSelection.trim().length() > 0) {
            if (selection != null && selection.trim().length() > 0) {
                // The OR expression is wrapped in parentheses because AND binds tighter than OR in
                // SQL. Without them, the burst exclusion would apply only to the USB disk id list,
                // and burst images outside the USB disk would pass.
                selection = " ( " + selection + " )  AND " + burstSelection;
            } else {
                selection = burstSelection;
            }
        }
        return getImagesCursor(resolver, PROJECTION_IMAGES, selection, null, orderBy);
    }

    /**
     * Gets images cursor without usbdisk and burst images.
     *
     * @param context The Context
     * @param additionalSelection selection statement
     * @return Returns the cursor to the queried database.
     */
    public static Cursor getImagesCursorWithoutUsbdiskAndBurst(Context context,
            String additionalSelection) {
        ContentResolver resolver = context.getContentResolver();
        String orderBy = "datetaken" + " DESC";
        String selection = ImagesManager.buildUsbdiskFilterSelection(context);
        if (additionalSelection != null && additionalSelection.trim().length() > 0) {
            if (selection != null && selection.trim().length() > 0) {
                // Unlike the other overload, the extra clause narrows the result with AND, and no
                // USB disk images are added back. The clause is wrapped so that an OR inside it
                // cannot escape the USB disk filter.
                selection = selection + " AND ( " + additionalSelection + " ) ";
            } else {
                // Without a USB disk filter, the caller's clause is used as given.
                selection = additionalSelection;
            }
        }
        String burstSelection = ImagesManager.buildBurstFilterSelection(resolver);

        if (burstSelection != null && burstSelection.trim().length() > 0) {
            if (selection != null && selection.trim().length() > 0) {
                // Same wrapping as in the other overload, so the burst exclusion applies to the
                // whole combined clause.
                selection = " ( " + selection + " )  AND " + burstSelection;
            } else {
                selection = burstSelection;
            }
        }
        return getImagesCursor(resolver, PROJECTION_IMAGES, selection, null, orderBy);
    }

    /**
     * Gets the item value in the ImageMediaColumns instance.
     *
     * @param cursor The cursor which hold the queried data.
     * @param indexColumns The column of the specific row in the cursor.
     * @return The ImageMediaColumns.
     */
    public static ImageMediaColumns getImageMediaColumnsValue(Cursor cursor,
            HashMap<String, Integer> indexColumns) {
        // A null cursor yields null. Otherwise the cursor's current row is read, so the caller
        // must already have positioned it.
        ImageMediaColumns imageMediaColumns = null;

        if (cursor != null) {
            imageMediaColumns = new ImageMediaColumns();

            // indexColumns must come from getImageMediaColumnsIndex on a cursor with the same
            // columns. A missing key gives a null Integer, which throws NullPointerException when
            // unboxed. Latitude and longitude are not read.
            imageMediaColumns.mId = cursor.getLong(indexColumns.get("_id"));
            imageMediaColumns.mData = cursor.getString(indexColumns.get("_data"));
            imageMediaColumns.mDateModified = cursor.getLong(indexColumns
                    .get("date_modified"));
            imageMediaColumns.mOrientation = cursor.getInt(indexColumns
                    .get("orientation"));
            imageMediaColumns.mSize = cursor.getLong(indexColumns.get("_size"));
            imageMediaColumns.mDatetaken = cursor.getLong(indexColumns.get("datetaken"));
        }

        return imageMediaColumns;
    }

    /**
     * Gets the Map of Image Media Columns' index in the cursor.
     *
     * @param cursor The cursor which hold the queried data.
     * @return The index's map of every column in ImageMediaColumns of the row's each column in
     *         cursor.
     */
    public static HashMap<String, Integer> getImageMediaColumnsIndex(Cursor cursor) {
        // A null cursor yields a null map.
        HashMap<String, Integer> map = null;

        if (cursor != null) {
            map = new HashMap<String, Integer>();

            // _id and _size use getColumnIndex and map to -1 when absent. The remaining columns
            // use getColumnIndexOrThrow and throw IllegalArgumentException when absent.
            map.put("_id", cursor.getColumnIndex("_id"));
            map.put("_size", cursor.getColumnIndex("_size"));
            map.put("_data", cursor.getColumnIndexOrThrow("_data"));
            map.put("datetaken", cursor.getColumnIndexOrThrow("datetaken"));
            map.put("date_modified",
                    cursor.getColumnIndexOrThrow("date_modified"));
            map.put("orientation",
                    cursor.getColumnIndexOrThrow("orientation"));
        }

        return map;
    }

    /**
     * Returns an empty string when no ids are found, so the caller adds nothing. Ids [12, 40]
     * produce " ( _id IN (12,40 ) ) ".
     */
    private static String buildNeedtoSupportUsbdiskImageIdSelection(Context context) {
        StringBuffer supportUsbdiskImageIdSelection = new StringBuffer();
        ArrayList<Long> list = getUsbdiskImageIdList(context);
        int length = list.size();
        if (length > 0) {
            supportUsbdiskImageIdSelection.append(" ( ");
            supportUsbdiskImageIdSelection.append("_id");
            supportUsbdiskImageIdSelection.append(" IN (");
            supportUsbdiskImageIdSelection.append(list.get(0));
            for (int i = 1; i < length; i++) {
                supportUsbdiskImageIdSelection.append(",");
                supportUsbdiskImageIdSelection.append(list.get(i));
            }
            supportUsbdiskImageIdSelection.append(" ) ) ");
        }
        return supportUsbdiskImageIdSelection.toString();
    }

    /**
     * Resolves each cached entry to its MediaStore id with one query per entry, and skips entries
     * that match no row.
     */
    private static ArrayList<Long> getUsbdiskImageIdList(Context context) {
        ArrayList<Long> imageIdList = new ArrayList<Long>();
        ContentResolver resolver = context.getContentResolver();
        ArrayList<PaCommonSequence.ImageInfoCache> list = FaceRecognitionManager
                .getMediaStatusUsbdiskList(context);
        // A null or empty status list yields an empty id list.
        if (list != null && list.size() > 0) {
            for (PaCommonSequence.ImageInfoCache imageInfo : list) {
                long id = getImageId(resolver, imageInfo);
                if (id != -1) {
                    imageIdList.add(id);
                }
            }
        }
        return imageIdList;
    }

    /**
     * Matches on both exact path and orientation and takes the first matching row. Returns -1 for
     * a null entry or when nothing matches.
     */
    private static long getImageId(ContentResolver resolver,
            PaCommonSequence.ImageInfoCache imagePathInfo) {
        long id = -1L;
        if (imagePathInfo != null) {
            String selection = "orientation" + " = " + imagePathInfo.orientation
                    + " AND " + "_data" + " =? ";
            // The path is passed as a bound argument, while the orientation is concatenated into
            // the clause.
            String[] selectionArgs = new String[] {
                    imagePathInfo.path,
            };

            Cursor cursor = getImagesCursor(resolver, PROJECTION_IMAGES, selection, selectionArgs,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow("_id");
                    id = cursor.getLong(columnIndex);
                }
                // Closes the cursor whether or not a row was found.
                cursor.close();
            }
        }

        return id;
    }

    private static String buildUsbdiskFilterSelection(Context context) {
        String usbdiskFilterSelection = "";
        if (sUsbdiskPath == null) {
            sUsbdiskPath = getUsbdiskPath(context);
        }

        // 'path%/%' matches any _data that starts with the path and has a slash somewhere after
        // it. For "/mnt/usb", "/mnt/usb/DCIM/a.jpg" is excluded. Without a path the filter is the
        // empty string.
        if (sUsbdiskPath != null) {
            usbdiskFilterSelection = " ( " + "_data" + " not like '" + sUsbdiskPath
                    + "%/%' )";
        }
        return usbdiskFilterSelection;
    }

    /**
     * Returns an empty string when FilesManager reports no ids. Ids [3, 7] produce " ( _id NOT IN
     * (3,7 ) ) ".
     */
    private static String buildBurstFilterSelection(ContentResolver resolver) {
        StringBuffer burstFilterSelection = new StringBuffer();
        ArrayList<Long> list = FilesManager.getMpoAndBurstFileIdList(resolver);
        int length = list.size();

        if (length > 0) {
            burstFilterSelection.append(" ( ");
            burstFilterSelection.append("_id");
            burstFilterSelection.append(" NOT IN (");
            burstFilterSelection.append(list.get(0));
            for (int i = 1; i < length; i++) {
                burstFilterSelection.append(",");
                burstFilterSelection.append(list.get(i));
            }
            burstFilterSelection.append(" ) ) ");
        }
        return burstFilterSelection.toString();
    }

    /**
     * Because && binds tighter than ||, the check reads (SD path non-null and starts with the USB
     * path) or (primary external storage starts with the USB path). Either case would make the
     * LIKE exclusion drop images on those storages too, so an IllegalStateException is thrown. It
     * propagates out of buildUsbdiskFilterSelection and both getImagesCursorWithoutUsbdiskAndBurst
     * methods.
     */
    private static String getUsbdiskPath(Context context) {
        String usbdiskPath = null;
        StorageUtilityBase storageUtility = new StorageUtilityImp(context);
        usbdiskPath = storageUtility.getUsbDiskPath();
        if (usbdiskPath != null) {
            String externalStorage = storageUtility.getSdCardPath();
            String internalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

            // The usbdisk path must not be a prefix of the other storages.
            if (externalStorage != null && externalStorage.startsWith(usbdiskPath)
                    || internalStorage.startsWith(usbdiskPath)) {
                throw new IllegalStateException();
            }
        }

        return usbdiskPath;
    }

}
