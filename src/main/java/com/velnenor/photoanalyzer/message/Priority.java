/*
 * Numeric message priorities: REQUEST is 20, and the background levels are 10, 5 and 1.
 */
package com.velnenor.photoanalyzer.message;

public interface Priority {
    public int BG_HIGH = 10;
    public int BG_MIDDLE = 5;
    public int BG_LOW = 1;
    public int REQUEST = 20;
}
