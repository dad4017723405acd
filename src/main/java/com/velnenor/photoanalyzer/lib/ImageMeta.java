package com.velnenor.photoanalyzer.lib;

/**
 * This class represents an image-meta data container.
 */
public class ImageMeta {
    /** buffer size */
    public int bufferSize;

    /** meta data */
    public byte[] meta;

    /**
     * Get the meta data buffer size.
     * @return the meta data buffer size.
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Get the meta data.
     * @return the meta data.
     */
    public byte[] getMeta() {
        // Returns a copy, so writes to it leave meta unchanged. Throws NullPointerException if
        // meta is null.
        return meta.clone();
    }
}
