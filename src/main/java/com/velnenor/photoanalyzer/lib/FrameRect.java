package com.velnenor.photoanalyzer.lib;

/**
 * This class represents an area with clipping information.
 */
public class FrameRect {
    /**
     * X-axis upper-left coordinate of clipping area.
     * (0&le;x&le;1)
     */
    public float x;

    /**
     * Y-axis upper-left coordinate of clipping area.
     * (0&le;y&le;1)
     */
    public float y;

    /**
     * Width of clipping area.
     * (0&lt;width&le;1)
     */
    public float width;

    /**
     * Height of clipping area.
     * (0&lt;height&le;1)
     */
    public float height;
}
