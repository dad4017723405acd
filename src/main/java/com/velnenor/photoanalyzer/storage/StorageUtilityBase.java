/*
 * Contract for querying removable storage: whether the SD card and USB disk are present and
 * usable, their mount paths, and the mapping between StorageType and a volume's numeric storage
 * id.
 */
package com.velnenor.photoanalyzer.storage;

import com.velnenor.photoanalyzer.storage.StorageManagerIf.StorageType;

public interface StorageUtilityBase {

    // To get boolean
    public boolean isSdCardAvailable();

    public boolean isSupportSdCard();

    public boolean isUsbDiskAvailable();

    // To get Storage Id
    public int getStorageId(StorageType storageType);
   

    // To get Root Path
    public String getSdCardPath();

    public String getUsbDiskPath();

    public String getRootPath(int storageId);

    // To get StorageType
    public StorageType getStorageType(int storageId);

}
