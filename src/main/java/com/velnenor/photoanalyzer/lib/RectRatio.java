package com.velnenor.photoanalyzer.lib;

/**
 * This class represents a face area as ratios of the image size.
 */
public class RectRatio {
    /** X-axis upper-left coordinate (0&le;x&le;1) */
    public float x;

    /** Y-axis upper-left coordinate (0&le;y&le;1) */
    public float y;

    /** Width (0&lt;width&le;1) */
    public float width;

    /** Height (0&lt;height&le;1) */
    public float height;

    public RectRatio(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
