package com.velnenor.photoanalyzer.provider.face;

/**
 * Store information of ImageMetadataStatus provider for FR.
 */
public final class ImageMetadataStatus {
    /**
     * The row ID of the image/status.
     */
    public long mId = -1;

    /**
     * The image ID.
     */
    public long mImageId = -1;

    /**
     * The image file path.
     */
    public String mData = null;

    /**
     * The Storage ID.
     */
    public int mStorageId = -1;

    /**
     * The image file size (bytes).
     */
    public long mSize = -1;

    /**
     * The image status for face detection.
     */
    public int mStatus = -1;

    /**
     * The image datetaken.
     */
    public long mDatetaken = -1;
}
