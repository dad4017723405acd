/*
 * Category codes a Message carries; background messages always pass BACKGROUND.
 */
package com.velnenor.photoanalyzer.message;

public interface Category {
    /** foreground message */
    public static final int FOREGROUND = 1;

    /** background message */
    public static final int BACKGROUND = 2;
}
