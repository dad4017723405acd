/*
 * Builds SQL condition fragments that exclude rows stored on volumes not currently usable. One
 * form is for the face database columns; the other is qualified with the `imagesinfo` table for
 * the image-extra database. Each `has…` call rebuilds `mVolumeFilter`, and the getters return
 * whatever the latest call produced, so a getter must be read after the matching `has…` call.
 */
package com.velnenor.photoanalyzer.storage;

import android.content.Context;

import com.velnenor.photoanalyzer.storage.StorageManagerIf.StorageType;

public class VolumeFilter {
    private static final String TAG = "[Photo Analyzer]VolumeFilter";
    private static final boolean DEBUG = false;

    private String mVolumeFilter= "";
    private String mImageIdFilter= "";

    /**
     * Get Image ID Filter
     */
    public String getImageIdFilter(){
   		return mImageIdFilter;
    }

    
    /**
     * Get Volume Filter
     */
    public String getVolumeFilter(){
    	return mVolumeFilter;
    }

    /*
     * SD-CARD/USB Filter
     * FACE database
     */
    public boolean hasVolumeFilterForFaceDb(Context context){
		StorageUtilityBase storageUtility = new StorageUtilityImp(context);	
	    mVolumeFilter = "";
	    int cnt=0;
        boolean isUsbDiskAvailable=false;
       
		// The SD card is excluded only when the device has one and it is not mounted. The USB disk
		// is excluded whenever it is unavailable, even with no USB volume, when `getStorageId`
		// returns 0. Example: SD id 3 unmounted and no USB disk gives "storage_id != 3 AND
		// storage_id != 0" and returns true.
		if (storageUtility.isSupportSdCard() && !storageUtility.isSdCardAvailable()) {
            int sdStorageId = storageUtility.getStorageId(StorageType.EXTERNAL_CARD);
            mVolumeFilter = "storage_id != " + sdStorageId;
            cnt++;
        }

        isUsbDiskAvailable = storageUtility.isUsbDiskAvailable();
        if (!isUsbDiskAvailable) {
            int usbStorageId = storageUtility.getStorageId(StorageType.EXTERNAL_USB);
            // `cnt` is 1 only if the SD condition was added, so " AND " joins exactly two
            // conditions.
            if(cnt==1){
                mVolumeFilter += " AND ";
            }

            mVolumeFilter += "storage_id != " + usbStorageId;
            cnt++;
       	}
		// `mImageIdFilter` is written only here, as a complete WHERE clause for callers that
		// append it to a query.
		mImageIdFilter = " WHERE " + mVolumeFilter;
 		return cnt > 0;
    }

    /*
     * SD-CARD/USB Filter
     * IMAGEEXTRA database
     */
    public boolean hasVolumeFilterForImageExtraDb(Context context){
		StorageUtilityBase storageUtility = new StorageUtilityImp(context);	
	    mVolumeFilter = "";
	    int cnt=0;
        boolean isUsbDiskAvailable=false;
       
		if (storageUtility.isSupportSdCard() && !storageUtility.isSdCardAvailable()) {
            int sdStorageId = storageUtility.getStorageId(StorageType.EXTERNAL_CARD);
            mVolumeFilter = " imagesinfo.storage_id != " + sdStorageId;
            cnt++;
        }

        isUsbDiskAvailable = storageUtility.isUsbDiskAvailable();
        if (!isUsbDiskAvailable) {
            int usbStorageId = storageUtility.getStorageId(StorageType.EXTERNAL_USB);
            // Joins only when an SD condition already exists. Example: SD id 2 unmounted and USB
            // id 5 absent gives " imagesinfo.storage_id != 2 AND  imagesinfo.storage_id != 5".
            if( (cnt!=0) && (mVolumeFilter.length() > 0) ){
                mVolumeFilter += " AND ";
            }

            mVolumeFilter += " imagesinfo.storage_id != " + usbStorageId;
            cnt++;
       	}
 		// True when at least one volume was excluded; `mImageIdFilter` keeps its earlier value.
 		return cnt > 0;
    }

}
