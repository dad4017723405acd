/*
 * Decides whether a path lies under the internal or SD card DCIM folder, using a prefix match.
 */
package com.velnenor.photoanalyzer.util;

import android.content.Context;
import android.os.Environment;

import com.velnenor.photoanalyzer.storage.StorageManager;
import com.velnenor.photoanalyzer.storage.StorageManagerFactory;
import com.velnenor.photoanalyzer.storage.StorageType;

public class CameraImageChecker {

    /**
     * Resolved once when the class loads, from the primary external storage.
     */
    private static final String INTERNAL_DCIM = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM).toString();

    private final String mSdcardDcim;

    public CameraImageChecker(Context context) {
        StorageManager storageManager = StorageManagerFactory.create(context);
        // An unsupported SD card has a null path, and string concatenation then gives "null/DCIM".
        mSdcardDcim = storageManager.getPath(StorageType.EXTERNAL_CARD) + "/"
                + Environment.DIRECTORY_DCIM;
    }

    public boolean isCameraImage(String path) {
        boolean isCameraImage = false;
        // A null path is never a camera image; otherwise either DCIM prefix is enough.
        if (path != null && (path.startsWith(INTERNAL_DCIM) || path.startsWith(mSdcardDcim))) {
            isCameraImage = true;
        }
        return isCameraImage;
    }

    public String getSdcardDcim() {
        return mSdcardDcim;
    }

    public String getInternalDcim() {
        return INTERNAL_DCIM;
    }
}
