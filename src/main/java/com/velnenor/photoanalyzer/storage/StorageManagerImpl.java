/*
 * Answers StorageManager queries from the volumes cached in LocalStorageVolumeStore. It decides
 * availability by combining the system's volume state with the paths in EjectStoragePath.
 */
package com.velnenor.photoanalyzer.storage;

import android.content.Context;
import android.os.Environment;

import java.util.List;

class StorageManagerImpl implements StorageManager {
    private final Context mContext;

    public StorageManagerImpl(Context context) {
        mContext = context;
    }

    @Override
    public String getPath(StorageType storageType) {
        // The store always returns a volume, but for an unsupported type its path is null.
        LocalStorageVolume volume = getStorageVolume(storageType);
        return volume.getPath();
    }

    @Override
    public int getStorageId(StorageType storageType) {
        LocalStorageVolume volume = getStorageVolume(storageType);
        return volume.getStorageId();
    }

    @Override
    public int getStorageId(String filePath) {
        // Returns 0 for a null path or for a path under no known volume.
        int storageid = 0;
        if (filePath != null) {
            LocalStorageVolume[] volumes = getStorageVolumeList();
            for (LocalStorageVolume volume : volumes) {
                // The first prefix match wins, checked in INTERNAL, EXTERNAL_CARD, EXTERNAL_USB
                // order, so a file under a volume path gets that volume's id.
                if (volume.getPath() != null && filePath.startsWith(volume.getPath())) {
                    storageid = volume.getStorageId();
                    break;
                }
            }
        }
        return storageid;
    }

    @Override
    public boolean isAvailable(StorageType storageType) {
        boolean isAvailable = false;
        String mountPath = getPath(storageType);
        // The state is read by reflection and is null when the call can't be made, which leaves
        // the type unavailable.
        String state = StorageManagerWrapper.getVolumeState(mContext, mountPath);
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
            isAvailable = true;
        }
        // A path that StorageIntentReceiver listed after an eject counts as unavailable, even when
        // the state still reads mounted.
        List<String> pathList = EjectStoragePath.getEjectList();
        if (pathList.contains(mountPath)) {
            isAvailable = false;
        }
        return isAvailable;
    }

    @Override
    public boolean isSupport(StorageType storageType) {
        LocalStorageVolume volume = getStorageVolume(storageType);
        return volume.isSupport();
    }

    private LocalStorageVolume getStorageVolume(StorageType storageType) {
        return LocalStorageVolumeStore.getLocalStorageVolume(mContext, storageType);
    }

    private LocalStorageVolume[] getStorageVolumeList() {
        return LocalStorageVolumeStore.getLocalStorageVolumeList(mContext);
    }

}
