/*
 * Caches one LocalStorageVolume per StorageType and queries StorageManagerWrapper only on the
 * first request for a type. The cache is never cleared, so entries last for the life of the
 * process.
 */
package com.velnenor.photoanalyzer.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class LocalStorageVolumeStore {
    private static List<LocalStorageVolume> sVolumeList = new ArrayList<LocalStorageVolume>();

    public synchronized static LocalStorageVolume getLocalStorageVolume(Context context,
            StorageType storageType) {
        LocalStorageVolume volume = null;
        for (LocalStorageVolume item : sVolumeList) {
            if (item.getStorageType() == storageType) {
                volume = item;
                break;
            }
        }
        // A miss queries the system once, and the result is cached even when its path is null, so
        // a volume mounted later is not picked up.
        if (volume == null) {
            volume = StorageManagerWrapper.getStorageVolume(context, storageType);
            sVolumeList.add(volume);
        }
        return volume;
    }

    public synchronized static LocalStorageVolume[] getLocalStorageVolumeList(Context context) {
        int length = StorageType.values().length;
        // There is one slot per type except UNKNOWN, which the loop skips: the four types give
        // three entries.
        LocalStorageVolume[] array = new LocalStorageVolume[length - 1];
        int i = 0;
        for (StorageType type : StorageType.values()) {
            if (type != StorageType.UNKNOWN) {
                array[i] = LocalStorageVolumeStore.getLocalStorageVolume(context, type);
                i++;
            }
        }
        return array;
    }

    private LocalStorageVolumeStore() {

    }

}
