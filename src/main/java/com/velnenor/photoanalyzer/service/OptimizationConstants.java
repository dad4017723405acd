/*
 * Millisecond delay limits per change source; PaContactMergeControl uses CONTACT_MERGE as its
 * maximum message delay.
 */
package com.velnenor.photoanalyzer.service;

class OptimizationConstants {
    static class MessageDelayMills {
        static final int PHOTO = 5000;

        static final int IMAGE = 5000;

        static final int CONTACT_MERGE = 5000;

    }
}
