/*
 * Describes one image's file path, dates, location, orientation and size; equality compares only
 * identity, which FaceDbAccessor fills from Utils.calculateIdentity of the path.
 */
package com.velnenor.photoanalyzer.database;

/**
 * 画像情報（ImageInfo テーブル）を表すクラス.
 *
 */
public final class ImageInfoItem {

    /**
     * ID.
     */
    public long id;

    /**
     * 画像の最終更新時間.
     */
    public int dateModified;

    /**
     * DATETAKEN.
     */
    public long dateTaken;

    /**
     * 画像のID.
     */
    public long imageId;

    /**
     * 緯度.
     */
    public double latitude;

    /**
     * 経度.
     */
    public double longitude;

    /**
     * 画像のオリエンテーション.
     */
    public int orientation;

    /**
     * 画像サイズ.
     */
    public int size;

    /**
     * 画像のフルパス
     */
    public String path;

    /**
     * アプリ内で識別するための情報.必要に応じてフルパスのハッシュ値が格納される.
     */
    public long identity;

    /**
     * Starts with path null and identity 0, so two fresh items compare equal.
     */
    public ImageInfoItem() {
        id = 0;
        dateModified = 0;
        dateTaken = 0;
        imageId = 0;
        latitude = 0;
        longitude = 0;
        orientation = 0;
        size = 0;
        path = null;
        identity = 0;
    }

    /**
     * Items with the same identity are equal even when id, imageId or path differ; instanceof
     * already rejects null.
     */
    public boolean equals(Object o) {
        return o!=null&&o instanceof ImageInfoItem
            && identity == ((ImageInfoItem)o).identity;
    }

    /**
     * Returning one constant for every item keeps hashCode consistent with equals, which compares
     * identity alone.
     */
    public int hashCode() {
        return 0;
    }

    /*
     * (非 Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        final StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("imageid =" + "[" + this.imageId + "]")
        .append(",path=" + "[" + this.path + "]")
        .append(",identity=" + "[" + this.identity + "]");
        return strBuffer.toString();
    }

}
