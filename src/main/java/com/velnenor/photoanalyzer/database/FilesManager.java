/*
 * Finds out at class initialization, through reflection, whether an extended MediaStore files
 * provider exists on the device. When it does, getMpoAndBurstFileIdList queries that provider for
 * image rows that carry an extended file type and returns their ids. When it does not, every call
 * returns an empty list without querying.
 */
package com.velnenor.photoanalyzer.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class FilesManager {
    private static final boolean DEBUG = false;
    private static final String TAG = "[Photo Analyzer][FilesManager]";

    private static final String EXTERNAL_VOLUME = "external";
    /**
     * Selects image rows (MEDIA_TYPE 1) whose somctype is anything other than SOMC_FILE_TYPE_NONE.
     * Cover, MPO and burst image rows therefore all match.
     */
    private static final String SELECTION_MPO_AND_BURST_IMAGE =
            MediaStore.Files.FileColumns.MEDIA_TYPE + " = 1 AND " +
                    ExtendedColumns.SOMC_FILE_TYPE + " != 0";

    private static final String[] LOCAL_PROJECTION_EXTENDED = new String[] {
            MediaStore.Files.FileColumns._ID,
    };

    /**
     * Written only by the static block, and it becomes true only when every reflective step
     * succeeds.
     */
    private static boolean sSemcMediaStoreAvailable = false;
    /**
     * May already be set when the later field check fails. It is only used when
     * sSemcMediaStoreAvailable is true.
     */
    private static Uri sExtendedFilesUri;

    static {
        try {
            Class<?> extendedFilesClass = Class
                    .forName("com.sonyericsson.provider.SemcMediaStore$ExtendedFiles");

            Method getContentUri = extendedFilesClass.getMethod("getContentUri", String.class);
            sExtendedFilesUri = (Uri) getContentUri.invoke(null, EXTERNAL_VOLUME);

            Class<?> extendedFileColumnsClass = Class
                    .forName("com.sonyericsson.provider.SemcMediaStore$ExtendedFiles$ExtendedFileColumns");

            // The field must be static, and its value must equal "somctype", the same string as
            // ExtendedColumns.SOMC_FILE_TYPE. Any other value throws NoSuchFieldException so that
            // it falls into the same catch that marks the provider unavailable.
            Field field = extendedFileColumnsClass.getDeclaredField("SOMC_FILE_TYPE");
            Object value = field.get(null);
            if (value.toString().equals("somctype") == true) {
                sSemcMediaStoreAvailable = true;
            } else {
                throw new NoSuchFieldException();
            }
        } catch (ClassNotFoundException e) {
            sSemcMediaStoreAvailable = false;
        } catch (NoSuchMethodException e) {
            sSemcMediaStoreAvailable = false;
        } catch (IllegalArgumentException e) {
            sSemcMediaStoreAvailable = false;
        } catch (IllegalAccessException e) {
            sSemcMediaStoreAvailable = false;
        } catch (InvocationTargetException e) {
            sSemcMediaStoreAvailable = false;
        } catch (NoSuchFieldException e) {
            sSemcMediaStoreAvailable = false;
        }
    }

    private FilesManager() {
    }

    /**
     * Returns an empty list when the provider is unavailable or the query fails, so callers never
     * get null.
     */
    public static ArrayList<Long> getMpoAndBurstFileIdList(ContentResolver resolver) {
        ArrayList<Long> idList = new ArrayList<Long>();

        if (sSemcMediaStoreAvailable == true) {
            Cursor cursor = DatabaseUtil.query(resolver, sExtendedFilesUri,
                    LOCAL_PROJECTION_EXTENDED, SELECTION_MPO_AND_BURST_IMAGE, null, null);

            if (cursor != null) {
                int columnId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);

                while (cursor.moveToNext() == true) {
                    long id = cursor.getLong(columnId);
                    idList.add(id);
                }

                cursor.close();
            }
        }

        return idList;
    }

    /**
     * Types 1 and 2 are cover entries, while 128 and 129 are the member images.
     * SELECTION_MPO_AND_BURST_IMAGE only compares against 0.
     */
    public interface ExtendedColumns extends MediaStore.Files.FileColumns {
        String SOMC_FILE_TYPE = "somctype";

        int SOMC_FILE_TYPE_NONE = 0;
        int SOMC_FILE_TYPE_MPO_COVER = 1;
        int SOMC_FILE_TYPE_BURST_COVER = 2;
        int SOMC_FILE_TYPE_MPO = 128;
        int SOMC_FILE_TYPE_BURST_IMAGE = 129;
    }

}
