/*
 * Builds the image query the analyzer reads from, choosing among extended provider tables or the
 * plain media store according to which provider classes and column constants exist on the device.
 * These checks run once, by reflection, in the static initializer, and the file-type check also
 * stores the extended files URI as a side effect. The public query keeps regular images that are
 * not on the USB disk and always adds back the images whose ids the caller passes. Results are
 * sorted newest first by date taken. The USB disk path is looked up on first use and cached in a
 * static field.
 */
package com.velnenor.photoanalyzer.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images.ImageColumns;

import com.sonyericsson.provider.SemcMediaStore;
import com.velnenor.photoanalyzer.storage.StorageManager;
import com.velnenor.photoanalyzer.storage.StorageManagerFactory;
import com.velnenor.photoanalyzer.storage.StorageType;
import com.velnenor.photoanalyzer.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Accessor to Sony mobile specified data.
 */
public final class SomcMediaExtDbAccessor {

    /**
     * Volume name passed to the reflective getContentUri(String) call that produces
     * sExtendedFilesUri.
     */
    private static final String EXTERNAL_VOLUME = "external";

    /**
     * Set only inside isSemcFileTypeAvailable and read only by getCursorExtendedFiles, which runs
     * only when sSemcFileTypeAvailable is true. The URI stays set even if the later column check
     * in that method fails.
     */
    private static Uri sExtendedFilesUri;

    private static boolean sSemcFileTypeAvailable;

    private static boolean sExtendedImagesAvailable;

    private static boolean sSomcFolderCategoryAvailable;

    private static final String[] PROJECTION_IMAGES = new String[] {

    ImageColumns._ID, ImageColumns.DATA, ImageColumns.DATE_TAKEN, ImageColumns.SIZE,
            ImageColumns.LATITUDE, ImageColumns.LONGITUDE, ImageColumns.ORIENTATION,
            ImageColumns.DATE_MODIFIED,
    };

    /**
     * Cached result of getUsbdiskPath. Only a non-null path is kept, so on a device without a USB
     * disk the lookup repeats on every call.
     */
    private static String sUsbdiskPath;

    /**
     * Constructor to prevent instantiation.
     */
    private SomcMediaExtDbAccessor() {

    }

    static {
        // CHECKSTYLE:OFF
        sSemcFileTypeAvailable = isSemcFileTypeAvailable();
        // The order of these steps matters: isSomcFolderCategoryAvailable reads
        // sExtendedImagesAvailable and would always return false if it ran before this assignment.
        sExtendedImagesAvailable = isExtendedImagesAvailable();
        sSomcFolderCategoryAvailable = isSomcFolderCategoryAvailable();
        // CHECKSTYLE:ON
    }

    /**
     * Execute query in database.
     * @param contentResolver
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return the results of the query.
     */
    private static Cursor getCursorExtendedImages(ContentResolver contentResolver, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // Extended images table, used by the first two branches of the public query.
        return DatabaseAccessor.query(contentResolver,
                SemcMediaStore.ExtendedImages.Media.EXTERNAL_CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * Execute query in database.
     * @param contentResolver
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return the results of the query.
     */
    private static Cursor getCursorExtendedFiles(ContentResolver contentResolver, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        return DatabaseAccessor.query(contentResolver, sExtendedFilesUri, projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * Get not support USB disk filter
     * @param context
     * @return selection filter string
     */
    private static String getNotSupportUsbDiskFilter(Context context) {
        // For a USB path such as /mnt/usb the clause is "_data not like '/mnt/usb%/%' ". It drops
        // every row whose path starts with that prefix and contains a further slash. With no USB
        // path it is an empty string, which callers test with length(). The path is inserted into
        // the quoted literal unchanged.
        StringBuffer buffer = new StringBuffer();

        if (sUsbdiskPath == null) {
            sUsbdiskPath = getUsbdiskPath(context);
        }

        if (sUsbdiskPath != null) {
            buffer.append(ImageColumns.DATA).append(" not like '").append(sUsbdiskPath)
                    .append("%/%' ");
        }
        return buffer.toString();
    }

    /**
     * Query for all images in the source folder (not USB disk) and all images
     * whose ids are in idList, determining images with the folder category
     * @param context
     * @param idList
     * @return the results of the query
     */
    public static Cursor getImagesCursorWithoutUsbdiskAndSomcCategorySequence(
            Context context, List<Long> idList) {
        // The branches are tried in order of preference: folder category column, then extended
        // images with the type column, then extended files limited to images, then the plain media
        // store. In the first three the selection has the form "( base AND USB filter ) OR ( _id
        // IN (...) )", so ids in idList come back even when the base test or the USB filter would
        // exclude them. idList must not be null, because buildSelection calls size() on it.
        Cursor cursor;
        ContentResolver contentResolver = context.getContentResolver();
        final String order = ImageColumns.DATE_TAKEN + " DESC";
        StringBuffer buff = new StringBuffer();
        String newCommaDelimitedSequenceIdString;
        String notSupportUsbDiskFilter;
        if (sSomcFolderCategoryAvailable) {
            buff.append("( ");
            // exclude images of the sequence folder category
            buff.append("somccategory").append(" != ")
                    .append(2);

            notSupportUsbDiskFilter = getNotSupportUsbDiskFilter(context);
            if (notSupportUsbDiskFilter.length() > 0) {
                buff.append(" AND ").append(notSupportUsbDiskFilter);
            }
            buff.append(" ) ");

            // With an empty idList the OR part is left out and only the parenthesised filter
            // remains.
            newCommaDelimitedSequenceIdString = buildSelection(idList);
            if (newCommaDelimitedSequenceIdString.length() > 0) {
                buff.append(" OR ").append(newCommaDelimitedSequenceIdString);
            }

            cursor = getCursorExtendedImages(contentResolver, PROJECTION_IMAGES,
                    buff.toString(), null, order);

        } else if (sExtendedImagesAvailable) {
            buff.append("( ");
            // This branch queries the extended images table and keeps only rows whose type column
            // is 0.
            buff.append("somctype").append(" = ")
                    .append(0);

            notSupportUsbDiskFilter = getNotSupportUsbDiskFilter(context);
            if (notSupportUsbDiskFilter.length() > 0) {
                buff.append(" AND ").append(notSupportUsbDiskFilter);
            }
            buff.append(" ) ");

            newCommaDelimitedSequenceIdString = buildSelection(idList);
            if (newCommaDelimitedSequenceIdString.length() > 0) {
                buff.append(" OR ").append(newCommaDelimitedSequenceIdString);
            }

            cursor = getCursorExtendedImages(contentResolver, PROJECTION_IMAGES,
                    buff.toString(), null, order);
        } else if (sSemcFileTypeAvailable) {
            buff.append("( ");
            // The files table holds every media type, so the media type test limits rows to images
            // before the type column test.
            buff.append(FileColumns.MEDIA_TYPE).append(" = ")
                    .append(FileColumns.MEDIA_TYPE_IMAGE).append(" AND ")
                    .append("somctype").append(" = ")
                    .append(0);

            notSupportUsbDiskFilter = getNotSupportUsbDiskFilter(context);
            if (notSupportUsbDiskFilter.length() > 0) {
                buff.append(" AND ").append(notSupportUsbDiskFilter);
            }
            buff.append(" ) ");

            newCommaDelimitedSequenceIdString = buildSelection(idList);
            if (newCommaDelimitedSequenceIdString.length() > 0) {
                buff.append(" OR ").append(newCommaDelimitedSequenceIdString);
            }

            cursor = getCursorExtendedFiles(contentResolver, PROJECTION_IMAGES,
                    buff.toString(), null, order);

        } else {
            // Here the filter is not parenthesised and has no base test. With no USB path the
            // selection is an empty string, whatever idList holds.
            notSupportUsbDiskFilter = getNotSupportUsbDiskFilter(context);
            if (notSupportUsbDiskFilter.length() > 0) {
                buff.append(notSupportUsbDiskFilter);
            }

            // Without a USB filter every image passes, so the id list is added only after one.
            newCommaDelimitedSequenceIdString = buildSelection(idList);
            if (newCommaDelimitedSequenceIdString.length() > 0 && buff.length() > 0) {
                buff.append(" OR ").append(newCommaDelimitedSequenceIdString);
            }

            // Falls back to the images table shared with MediaDbAccessor, still using this class's
            // projection and date-taken order.
            cursor = MediaDbAccessor.getImagesCursor(contentResolver, PROJECTION_IMAGES,
                    buff.toString(), null, order);
        }
        return cursor;
    }

    /**
     * Check whether extended image method is available or not.
     *
     * @return true if available
     */
    private static boolean isExtendedImagesAvailable() {
        // Only checks that the nested class exists; no column constant is verified for this path.
        boolean result = false;
        try {
            Class.forName(
                    "com.sonyericsson.provider.SemcMediaStore$ExtendedImages$Media");
            result = true;
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns true only when extended images are available and the provider's column-name constant
     * equals "somccategory", the literal the public query puts in its selection. A missing class
     * or field, or denied access, gives false.
     */
    private static boolean isSomcFolderCategoryAvailable() {
        boolean result = false;
        if (sExtendedImagesAvailable) {
            try {
                Class<?> extendedImageColumnsClass =
                        Class.forName(
                                "com.sonyericsson.provider.SemcMediaStore$ExtendedImages$ExtendedImageColumns");
                Field field = extendedImageColumnsClass.getDeclaredField(
                        "SOMC_FOLDER_CATEGORY");
                String folderCategory = field.get(null).toString();
                if (folderCategory.equals("somccategory")) {
                    result = true;
                }
            } catch (ClassNotFoundException e) {
                result = false;
            } catch (IllegalAccessException e) {
                result = false;
            } catch (NoSuchFieldException e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Check whether SemcFileType function is available or not.
     *
     * @return true if SemcFileType function is available
     */
    private static boolean isSemcFileTypeAvailable() {
        // Needs a static getContentUri(String) on the extended files class and a column constant
        // equal to "somctype". The URI from the first step is stored before the constant is
        // checked.
        boolean result = false;
        try {
            Class<?> extendedFilesClass =
                    Class.forName(
                            "com.sonyericsson.provider.SemcMediaStore$ExtendedFiles");
            Method method = extendedFilesClass.getMethod("getContentUri",
                    new Class[] {
                        String.class
                    });
            sExtendedFilesUri = (Uri) method.invoke(null, EXTERNAL_VOLUME);

            Class<?> extendedFileColumns =
                    Class.forName(
                            "com.sonyericsson.provider.SemcMediaStore$ExtendedFiles"
                                    +
                                    "$ExtendedFileColumns");
            Field field = extendedFileColumns.getDeclaredField("SOMC_FILE_TYPE");
            String fileTypeString = field.get(null).toString();
            if (fileTypeString.equals("somctype")) {
                result = true;
            }
            //CHECKSTYLE:OFF
        } catch (ClassNotFoundException e) {
            result = false;
        } catch (NoSuchMethodException e) {
            result = false;
        } catch (IllegalArgumentException e) {
            result = false;
        } catch (IllegalAccessException e) {
            result = false;
        } catch (InvocationTargetException e) {
            result = false;
        } catch (NoSuchFieldException e) {
            result = false;
        }
        //CHECKSTYLE:ON
        return result;
    }

    /**
     * Build comma delimited sequence id list string.<br>
     * If the given list is empty, return empty string.
     *
     * @param idList list of sequence id
     * @return new string
     */
    private static String buildSelection(List<Long> idList) {
        // For ids 3 and 7 the result is " ( _id IN (" followed by the helper's comma-separated
        // form of the list and " ) ) ". An empty list gives an empty string, so callers can leave
        // out the OR.
        StringBuffer buff =
                new StringBuffer();
        final int idListSize = idList.size();
        if (idListSize > 0) {
            buff.append(" ( ");
            buff.append(ImageColumns._ID);
            buff.append(" IN (");
            buff.append(Utils.listToCommaSeparatedString(idList));
            buff.append(" ) ) ");

        }

        return buff.toString();
    }

    /**
     * Get USB disk path
     *
     * @param context context
     * @return USB disk path
     *
     * @throws IllegalStateException If the external card path or the internal path starts with the USB disk path
     */
    private static String getUsbdiskPath(Context context) {
        // A USB path that is a prefix of the card or internal storage path would make the not-like
        // filter drop those images too. That case throws IllegalStateException, which reaches the
        // caller of the public query uncaught. A null USB path is returned without these checks.
        final StorageManager storageManager = StorageManagerFactory
                .create(context);
        final String usbdiskPath = storageManager.getPath(StorageType.EXTERNAL_USB);
        if (usbdiskPath != null) {
            final String sdCardPath = storageManager.getPath(StorageType.EXTERNAL_CARD);
            final String internalPath = Environment
                    .getExternalStorageDirectory().getAbsolutePath();
            if ((sdCardPath != null && sdCardPath.startsWith(usbdiskPath))
                    ||
                    internalPath.startsWith(usbdiskPath)) {
                throw new IllegalStateException();
            }
        }
        return usbdiskPath;
    }

}
