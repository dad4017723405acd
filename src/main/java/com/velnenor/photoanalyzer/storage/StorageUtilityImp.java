/*
 * Implements StorageUtilityBase on top of StorageManagerIf. Every query re-lists the volumes and
 * reclassifies them by path, with no caching. A card or USB disk counts as available when its
 * state is "mounted" or "mounted_ro" and its path is not in StorageManagerIf's eject list. The
 * static helpers use `sStorageManager`, which is set only by the constructor, so an instance must
 * exist before they run.
 */
package com.velnenor.photoanalyzer.storage;

import android.content.Context;
import android.os.storage.StorageVolume;

import com.velnenor.photoanalyzer.storage.StorageManagerIf.StorageType;

import java.io.FileNotFoundException;

public class StorageUtilityImp implements StorageUtilityBase {

    private static final boolean DEBUG = false;
    private static final String SUB_TAG = "[StorageUtilityImp]: ";
    /**
     * Static, and reassigned on every construction, though always to the same singleton.
     */
    private static StorageManagerIf sStorageManager = null; 

    public StorageUtilityImp(Context context) {
        cacheStorageUtility(context);
    }

    private void cacheStorageUtility(Context context) {
        sStorageManager = StorageManagerIf.getInstance(context);
    }

    @Override
    public boolean isSdCardAvailable() {
        boolean bRet = false;
        String path = getSdCardPath();
        // With no card, `path` is null; the state then comes back null or unmatched, so the result
        // is false.
        String state = getVolumeState(path);
        if ("mounted".equals(state) || "mounted_ro".equals(state)) {
            bRet = true;
        }
        // A pending eject overrides a mounted state, so a volume being removed is reported
        // unavailable at once.
        if (StorageManagerIf.sEjectPathList.contains(path)) {
            bRet = false;
        }

        return bRet;
    }


    @Override
    public boolean isSupportSdCard() {
        boolean bRet = true;
        if (getSdCardPath() == null) {
            bRet = false;
        }
        return bRet;
    }

    @Override
    public boolean isUsbDiskAvailable() {
        boolean bRet = false;
        String path = getUsbDiskPath();
        String state = getVolumeState(path);
        if ("mounted".equals(state) || "mounted_ro".equals(state)) {
            bRet = true;
        }
        if (StorageManagerIf.sEjectPathList.contains(path)) {
            bRet = false;
        }

        return bRet;
    }

    // To get Storage Id
    @Override
    public int getStorageId(StorageType storageType) {
        int storageid;
        // Stays 0 when no volume has the requested type.
        storageid = 0;
        StorageVolume[] list = sStorageManager.getVolumeList();
        for (StorageVolume v : list) {
            // Classifies by path lookup, so each volume's type comes from the first volume sharing
            // its path.
            StorageType nType = getVolumeType(v.getPath());
            if (nType == storageType) {
                storageid = StorageManagerWrapper.getStorageId(v);
                break;
            }
        }
        return storageid;
    }


    @Override
    public String getSdCardPath() {
        // Null when no volume is classified as an SD card, which `isSupportSdCard` reads as no
        // card support.
        return getMountPoint(StorageType.EXTERNAL_CARD);
    }

    @Override
    public String getUsbDiskPath() {
        return getMountPoint(StorageType.EXTERNAL_USB);
    }

    @Override
    public String getRootPath(int storageId) {
        String rootPath = null;
        // Null when no volume carries the given id.
        StorageVolume[] list = sStorageManager.getVolumeList();
        for (StorageVolume v : list) {
            if (StorageManagerWrapper.getStorageId(v) == storageId) {
                rootPath = v.getPath();
                break;
            }
        }
        return rootPath;
    }


    @Override
    public StorageType getStorageType(int storageId) {
        StorageType storageType = StorageType.UNKNOWN;
        StorageVolume[] list = sStorageManager.getVolumeList();
        for (StorageVolume v : list) {
            if (StorageManagerWrapper.getStorageId(v) == storageId) {
                storageType = getVolumeType(v.getPath());
                break;
            }
        }
        return storageType;
    }



    private static String[] getVolumePaths() {
        return sStorageManager.getVolumePaths();
    }

    /**
     * An unknown path gives null instead of an exception. Null never equals a requested type, so
     * such paths are skipped by the searches above.
     */
    private static StorageType getVolumeType(String path) {
        StorageType stype = null;
        try {
            stype = sStorageManager.getVolumeType(path);
        } catch (FileNotFoundException e) {
            stype = null;
        }
        return stype;
    }

    private static String getMountPoint(StorageType storageType) {
        String[] paths = getVolumePaths();
        // Returns the first path classified as the requested type; `getVolumePaths` is never null
        // here, so the loop is always safe to enter.
        for (String sp : paths) {
            StorageType sType = getVolumeType(sp);
            if (sType == storageType) {
                return sp;
            }
        }
        return null;
    }


    private static String getVolumeState(String path) {
        String state = null;
        try {
            state = sStorageManager.getVolumeState(path);
        } catch (IllegalArgumentException e) {
            state = null;
        }
        return state;
    }
}
