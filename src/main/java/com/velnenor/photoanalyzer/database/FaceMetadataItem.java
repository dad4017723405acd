/*
 * Holds one face's clustering id, row id, image id, yaw angle and feature vector; clone returns a
 * copy with its own feature vector array.
 */
package com.velnenor.photoanalyzer.database;

/**
 * 画像に含まれる顔属性データを表すクラス.
 *
 */
public final class FaceMetadataItem implements Cloneable {

    /**
     * クラスタリングID.
     */
    public int clustering_id;

    /**
     * ID.
     */
    public long id;

    /**
     * 画像ID.
     */
    public long image_id;

    /**
     * 左右の回転（ヨー）角
     */
    public float yaw;

    /**
     * 特徴ベクトル
     */
    public byte[] ffv;

    public FaceMetadataItem() {
        clustering_id = 0;
        id = 0;
        image_id = 0;
        yaw = 0;
    }

    /* (非 Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        FaceMetadataItem obj = null;
        try {
            obj = (FaceMetadataItem)super.clone();
            // super.clone copies fields shallowly, so without this step the two objects would
            // share one byte array.
            if (ffv != null) {
                obj.ffv = ffv.clone();
            }
        } catch (CloneNotSupportedException e) {
            // Cannot occur while the class implements Cloneable; it is rethrown unchecked so clone
            // declares no exception.
            throw new InternalError(e.getMessage());
        }
        return obj;
    }

    /*
     * (非 Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        final StringBuffer strBuffer = new StringBuffer();
        // Prints the package name, not the class name, and omits clustering_id and ffv.
        strBuffer.append(this.getClass().getPackage().getName())
        .append(",id=" + "[" + this.id + "]")
        .append(",image_id=" + "[" + this.image_id + "]")
        .append(",yaw=" + "[" + this.yaw + "]");
        return strBuffer.toString();
    }

}
