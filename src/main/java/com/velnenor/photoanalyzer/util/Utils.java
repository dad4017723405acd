package com.velnenor.photoanalyzer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Util class.
 */
public final class Utils {

    private static final String TAG = "[Photo Analyzer][Utils]";

    /**
     * Check whether srcObjects contains any item from objects.
     *
     * @param srcObjects the source array
     * @param objects    the array of items to search for
     * @return {@code true} if srcObjects contains any item from objects. otherwise return {@code false}
     */
    public static boolean contains(String[] srcObjects, String[] objects) {
        boolean contains = false;
        if (srcObjects != null) {
            List<String> columns = Arrays.asList(srcObjects);
            // objects must be non-null whenever srcObjects is. A null srcObjects always yields
            // false.
            for (String object : objects) {
                if (columns.contains(object)) {
                    return true;
                }
            }
        }
        return contains;
    }

    /**
     * Calculate the identity of a corresponding item.
     *
     * @param path The path of a corresponding item.
     * @return the identity of a corresponding item.
     */
    public static long calculateIdentity(String path) {
        long pathHashCodeAsLong = path == null ? 0 : path.hashCode();
        // Sign-extends the int hash to long, then flips its five lowest bits. A null path gives 0
        // ^ 0x1f = 31, and a hash of 97 gives 126.
        return pathHashCodeAsLong ^ 0x1fL;
    }

    /**
     * Copy file from assets to internal storage
     *
     * @param context The context.
     * @param fileName The name of the asset file.
     */
    public static void copyFileToInternalStorage(Context context, String fileName) {
        InputStream in = null;
        FileOutputStream fos = null;
        try{
            in = context.getAssets().open(fileName);
            // Copy file from asset to internal storage
            fos = context.openFileOutput(
                    fileName,
                    Context.MODE_PRIVATE);
            byte[] buff = new byte[10240];
            int len = -1;
            while((len = in.read(buff))!=-1){
                fos.write(buff, 0, len);
            }
            fos.flush();
        }
        catch (FileNotFoundException e) {
            // Failures are only logged and the caller is not told. A partly written file is
            // deleted, so the next load copies the asset again.
            Log.w(TAG, e);
            context.deleteFile(fileName);
        } catch (IOException e) {
            Log.w(TAG, e);
            context.deleteFile(fileName);
        }finally{
            if(in!=null){
                try{in.close();}catch(IOException e){}
            }
            if(fos!=null){
                try{fos.close();}catch(IOException e){}
            }
        }
    }

    /**
     * To delete the projection in the pro array.
     *
     * @param srcObjects     The source array of all the projections eg. [_ID, JOB_ID, exist]
     * @param removedObjects The array of the projection you want to be removed. eg. [exist]
     * @return The new array including all the projection except the removed ones. eg. [_ID, JOB_ID]
     */
    public static String[] delete(String[] srcObjects, String[] removedObjects) {
        ArrayList<String> listPro = new ArrayList<String>();
        // Both arrays must be non-null.
        for (int i = 0; i < srcObjects.length; i++) {
            listPro.add(srcObjects[i]);
        }

        for (String column : removedObjects) {
            // Removes only the first equal entry, so [a, b, a] minus [a] leaves [b, a]. Names not
            // present are ignored.
            listPro.remove(column);
        }

        int listProSize = listPro.size();
        String[] newPro = new String[listProSize];
        // An empty result is a zero-length array, never null.
        if (listProSize > 0) {
            int i = 0;
            for (String item : listPro) {
                newPro[i] = item;
                i++;
            }
        }
        return newPro;
    }

    /**
     * Delete the file.
     *
     * @param path The path of the file.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            final File file = new File(path);
            if(!file.delete()){
                Log.w(TAG, "file =[" + path + "], delete is failed.");
            }
        }
    }

    /**
     * To verify if uri is available for column.
     *
     * @param cr     the content resolver.
     * @param uri    the uri.
     * @param column the column.
     * @return {@code true} if is available. otherwise return {@code false}
     */
    public static boolean isColumnAvailable(final ContentResolver cr, final Uri uri,
                                            final String column) {
        boolean isAvailable = false;

        // A null projection returns every column. Only the column names are read, the rows are
        // ignored, and the match is case-sensitive.
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                String[] columns = cursor.getColumnNames();
                for (String columnName : columns) {
                    if (columnName.equals(column)) {
                        isAvailable = true;
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return isAvailable;
    }

    /**
     * To verify if the file exists.
     *
     * @param path the path of the file
     * @return isFileExist <code>true</code> if the file exists, otherwise <code>false</code>
     */
    public static boolean isFileExists(String path) {
        boolean isFileExists = false;
        if (path != null) {
            final File file = new File(path);
            isFileExists = file.exists();
        }
        return isFileExists;
    }

    /**
     * To load the QSS configuration file into internal storage if not already loaded.
     *
     * @param context the Context.
     */
    public static void loadQssConfFileToInternalStorage(Context context) {
        String qssConfFileName = "qss.conf";
        String internalStoragePath = context.getFilesDir().getAbsolutePath();
        File qssConfFile = new File(internalStoragePath, qssConfFileName);
        // An existing file is kept as it is, so the asset is copied only while the file is absent.
        if (!qssConfFile.exists()) {
            Utils.copyFileToInternalStorage(context, qssConfFileName);
        }
    }

    /**
     * Checks whether any application can handle a given intent.
     *
     * @param context The context.
     * @param intent  The intent.
     * @return {@code true} if the intent-request can be handled.
     */
    public static boolean isIntentAvailable(final Context context, final Intent intent) {
        boolean available = false;

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (intent == null) {
            throw new IllegalArgumentException("intent is null");
        }

        final PackageManager packageManager = context.getPackageManager();

        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones
        // startActivity can resolve for an implicit intent.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo != null && resolveInfo.size() > 0) {

            available = true;
        }

        return available;
    }

    /**
     * Create comma separated string from a {@link List} of object ids.
     *
     * @param itemsToUpdate the list to be converted.
     * @return the string representation of the list.
     */
    public static String listToCommaSeparatedString(List<Long> itemsToUpdate) {
        StringBuilder formattedIds = new StringBuilder();
        if (itemsToUpdate != null) {
            final int size = itemsToUpdate.size();
            final int sizeMinusOne = size - 1;
            for (int i = 0; i < size; i++) {
                formattedIds.append(itemsToUpdate.get(i));
                // The separator goes between items only, so [1, 2, 3] gives "1, 2, 3". A null or
                // empty list gives "".
                if (i != sizeMinusOne) {
                    formattedIds.append(", ");
                }
            }
        }
        return formattedIds.toString();
    }

    /**
     * To verify if current device is emulator.
     * @return <code>true</code> if is emulator, other wise return <code>false</code>.
     */
    public static boolean isEmulator() {
        // Only the hardware name is compared; no other build property is checked.
        return "goldfish".equals(Build.HARDWARE);
    }

    /**
     * To get volume id of the fat of storage.
     * @param context context to get system service
     * @return id of the volume of fat of storage
     */
    public static int getPrimaryStorageFatVolumeId(Context context) {
        int volumeId;
        Method method = getMethod("android.os.storage.StorageVolume", "getFatVolumeId");
        if (method != null) {
            Object obj = context.getSystemService(Context.STORAGE_SERVICE);
            if (obj instanceof StorageManager) {
                StorageManager storageManager = (StorageManager) obj;
                obj = invoke(method, storageManager.getPrimaryVolume());
                // The reflected method's int result arrives boxed. -1 covers both a missing result
                // and a failed invocation.
                volumeId = (obj == null) ? -1 : (Integer) obj;
            } else {
                volumeId = -1;
            }
        } else {
            // This path is taken when StorageVolume has no getFatVolumeId; it asks FileUtils about
            // the external storage path instead.
            String path = Environment.getExternalStorageDirectory().getPath();
            volumeId = getFatVolumeIdUsingFileUtils(path);
        }
        return volumeId;
    }

    private static int getFatVolumeIdUsingFileUtils(String path) {
        int volumeId;
        Method method = getMethod("android.os.FileUtils", "getFatVolumeId", String.class);
        if (method != null) {
            Object obj = invoke(method, null, path);
            volumeId = (obj == null) ? -1 : (Integer) obj;
        } else {
            volumeId = -1;
        }
        return volumeId;
    }

    /**
     * Returns null when the class, or a public method with exactly these parameter types, cannot
     * be found.
     */
    private static Method getMethod(String className, String methodName,
                                    Class<?>... parameterTypes) {
        Method method = null;
        try {
            method = Class.forName(className).getMethod(methodName, parameterTypes);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        }
        return method;
    }

    /**
     * Pass null as receiver for static methods. Every reflection failure yields null, so callers
     * cannot tell a failure from a null return.
     */
    private static Object invoke(Method method, Object receiver, Object... args) {
        Object obj = null;
        try {
            obj = method.invoke(receiver, args);
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return obj;
    }
}
