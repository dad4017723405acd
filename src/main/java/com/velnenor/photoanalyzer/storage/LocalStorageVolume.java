/*
 * Immutable record of one volume's mount path, storage id and type, as built by
 * StorageManagerWrapper.
 */
package com.velnenor.photoanalyzer.storage;

final class LocalStorageVolume {
    private final String mPath;
    private final int mStorageId;
    private final StorageType mStorageType;

    public LocalStorageVolume(String path, int storageId, StorageType storageType) {
        mPath = path;
        mStorageId = storageId;
        mStorageType = storageType;
    }

    public String getPath() {
        return mPath;
    }

    public int getStorageId() {
        return mStorageId;
    }

    public StorageType getStorageType() {
        return mStorageType;
    }

    /**
     * A null path marks a type that matched no volume on the device; such volumes carry id 0.
     */
    public boolean isSupport() {
        return mPath != null;
    }
}
