/*
 * Mutable holder for one image's media columns, with public fields that callers set directly.
 */
package com.velnenor.photoanalyzer.database;

public final class ImageMediaColumns {
    public long mId;
    public long mSize;
    public String mData;
    public long mDatetaken;
    public long mDateModified;
    public int mOrientation;

    /**
     * -1 and null mark fields as unset, so they can be told apart from real values.
     */
    public ImageMediaColumns() {
        mId = -1;
        mSize = -1;
        mData = null;
        mDatetaken = -1;
        mDateModified = -1;
        mOrientation = -1;
    }
}
