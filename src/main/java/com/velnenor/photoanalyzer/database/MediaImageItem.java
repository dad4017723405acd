package com.velnenor.photoanalyzer.database;

/**
 * Provide the media image items values.
 */
public final class MediaImageItem {
    public long mId;

    public long mSize;

    public long mDatetaken;

    public long mDateModified;

    public String mData;

    public int mOrientation;

    /**
     * Initialize member of the object.
     */
    public MediaImageItem() {
        // -1 and null mark values not yet read from a cursor.
        mId = -1;
        mSize = -1;
        mDatetaken = -1;
        mDateModified = -1;
        mData = null;
        mOrientation = -1;
    }
}
