/*
 * Queries a storage volume's path, id, mount state and presence by type, or its id by file path.
 */
package com.velnenor.photoanalyzer.storage;

public interface StorageManager {

    public String getPath(StorageType storageType);

    public int getStorageId(StorageType storageType);

    public int getStorageId(String filePath);

    public boolean isAvailable(StorageType storageType);

    public boolean isSupport(StorageType storageType);
}
