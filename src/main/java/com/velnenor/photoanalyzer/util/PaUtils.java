/*
 * File, storage and key helpers used across the analyzer, all static and stateless. Asset copying
 * goes through copyFileToInternalStorage, which loadQssConfFileToInternalStorage calls only when
 * qss.conf is not yet in the app's files directory. The other helpers wrap single File, StatFs or
 * broadcast calls and turn null paths into a false or no-op result. I/O errors in the copy helpers
 * are logged and swallowed, so callers get no failure signal.
 */
package com.velnenor.photoanalyzer.util;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PaUtils {

    public static final class MountState {
        public static final int MOUNTED = 1;
        public static final int UNMOUNTED = 2;
    }

    private static final String TAG = "[Photo Analyzer]:[PaUtils]";

    /**
     * @param orientation Orientation.
     * @param path Path.
     * @return key
     */
    public static long calculateIdentity(final int orientation, final String path) {
        long ori = orientation;
        // An orientation of 0 is treated as 1 so that it still contributes to the key.
        if (ori == 0) {
            ori = 1;
        }
        // Multiplication binds tighter than XOR, so the key is (ori * 31) ^ path.hashCode(). For
        // example, orientation 90 gives 2790 ^ hash, orientation 0 gives 31 ^ hash, and a null
        // path leaves just ori * 31.
        return ori * Constants.IDENTITY_MULTIPLIER ^ (path == null ? 0 : path.hashCode());
    }

    public static boolean checkImageMeta(final byte[] meta) {
        boolean ret = false;
        // Null and empty arrays both count as invalid and return false.
        if (meta == null || meta.length == 0) {
            Log.w(TAG, "meta is null.");
        } else {
            /* Meta data is abnormal when its first 20 bytes are all zero. */
            for (int i = 0; i < 20 && i < meta.length; i++) {
                if (meta[i] != 0) {
                    ret = true;
                    break;
                }
            }
            if (!ret) {
                Log.w(TAG, "meta data is abnormal.");
            }
        }
        return ret;
    }

    public static void copyFile(final Context context, final String inFileName,
            final String outFilePath) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getAssets().open(inFileName);
            out = new FileOutputStream(outFilePath);
            // Copies in 1 KB chunks. If a read or write fails midway, the output file keeps the
            // bytes written so far, and close failures are ignored.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (FileNotFoundException ex) {
            Log.w(TAG, ex);
        } catch (IOException ex) {
            Log.w(TAG, ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
    }


    public static void copyFileToInternalStorage(Context context, String qssName) {
        InputStream is = null;
        FileOutputStream os = null;
        try {
            is = context.getAssets().open(qssName);
            // The output has the same name as the asset and lives in the app's files directory,
            // which is where loadQssConfFileToInternalStorage looks for it.
            os = context.openFileOutput(qssName, Context.MODE_PRIVATE);

            int size = 1024 * 10;
            byte[] buf = new byte[size];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.flush();
        } catch (FileNotFoundException e) {
            Log.w(TAG, e);
            context.deleteFile(qssName);
        } catch (IOException e) {
            Log.w(TAG, e);
            context.deleteFile(qssName);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void createThumbnailDir(final String thumbnailsDir) {
        if (thumbnailsDir != null) {
            File thumbnailsdir = new File(thumbnailsDir);
            if (thumbnailsdir.exists() == false) {
                // mkdirs also creates missing parents. A failure is only logged, so callers must
                // not assume the directory exists.
                if (!thumbnailsdir.mkdirs()) {
                    Log.w(TAG, "Creates the directory failed. "
                            + thumbnailsdir.getAbsolutePath());
                }
            }
        }
    }

    public static boolean deleteFile(final String filePath) {
        boolean ret = false;
        if (filePath != null) {
            File file = new File(filePath);
            ret = file.delete();
        }
        return ret;
    }

    public static long getStorageAvailableSize(final String path) {
        StatFs stat = new StatFs(path);
        // The cast to long happens before the multiply, so large volumes do not overflow int. For
        // example, 1,000,000 blocks of 4096 bytes give 4,096,000,000, which is above
        // Integer.MAX_VALUE.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    public static boolean isFileExists(final String filePath) {
        boolean ret = false;
        if (filePath != null) {
            File file = new File(filePath);
            ret = file.exists();
        }
        return ret;
    }

    public static void loadQssConfFileToInternalStorage(Context context) {
        String qssName = "qss.conf";
        String path = context.getFilesDir().getAbsolutePath();
        File file = new File(path, qssName);
        // An existing copy is never refreshed, even if the asset changes.
        if (!file.exists()) {
            copyFileToInternalStorage(context, qssName);
        }
    }

    public static void pauseMusic(Context context) {
        // Sends a broadcast with the music service command action and a pause command. No result
        // comes back, so nothing tells the caller whether any player paused.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        context.sendBroadcast(intent);
    }
}
