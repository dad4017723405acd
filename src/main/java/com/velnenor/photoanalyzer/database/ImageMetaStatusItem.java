/*
 * Plain holder for one image status row: ids, path, storage id, size, status, date taken and
 * orientation, with toString listing each field for logs.
 */
package com.velnenor.photoanalyzer.database;

/**
 * 画像ステータス（ImageMetadataStatus テーブル） を表すクラス.
 *
 */
public final class ImageMetaStatusItem {
    /**
     * ID.
     */
    public long mId = -1;

    /**
     * 画像id.
     */
    public long mImageId = -1;

    /**
     * データパス.
     */
    public String mData = null;

    /**
     * ストレージID(storage_lookupテーブルを参照）.
     */
    public int mStorageId = -1;

    /**
     * 画像サイズ.
     */
    public long mSize = -1;

    /**
     * ステータス.
     */
    public int mStatus = -1;

    /**
     * 写真撮影日時.
     */
    public long mDatetaken = -1;

    /**
     * 画像のオリエンテーション.
     */
    public int mOrientation = 0;

    /**
     * Fields keep their declared defaults: -1 for numbers except mOrientation, which is 0, and
     * null for mData.
     */
    public ImageMetaStatusItem() {
    }

    public String toString() {
        final StringBuffer strBuffer = new StringBuffer();
        // Uses the full class name, unlike FaceMetadataItem, which prints its package name.
        strBuffer.append(this.getClass().getName())
        .append(",id="+"[" + this.mId + "]")
        .append(",imageId="+"[" + this.mImageId + "]")
        .append(",data="+"[" + this.mData + "]")
        .append(",storageId="+"[" + this.mStorageId + "]")
        .append(",size="+"[" + this.mSize + "]")
        .append(",status="+"[" + this.mStatus + "]")
        .append(",data_taken="+"[" + this.mDatetaken + "]")
        .append(",orientation="+"[" + this.mOrientation + "]");
        return strBuffer.toString();
    }

}
