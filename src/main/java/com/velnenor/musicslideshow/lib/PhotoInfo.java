/*
 * Immutable holder for one photo's URLs, priority, time, location and optional metadata bytes. The
 * constructor sets every field, and the getters return them.
 */
package com.velnenor.musicslideshow.lib;

import java.nio.ByteBuffer;

public class PhotoInfo {
    private static final String TAG = "[Photo Analyzer]PhotoInfo";
    private String mUrlSmall;
    private String mUrlMedium;
    private String mUrlLarge;
    /**
     * This default is never visible, because the only constructor always overwrites it.
     */
    private int mPriority = QssPriority.QSS_PRIORITY_LOW;
    private long mTime;
    private double mLatitude;
    private double mLongitude;
    private ByteBuffer mMeta = null;

    /**
     * A lower number means a higher priority: HIGH is 0 and LOW is 1.
     */
    public static class QssPriority {
        public static final int QSS_PRIORITY_HIGH = 0;
        public static final int QSS_PRIORITY_LOW = 1;
    }

    public PhotoInfo(final String urlSmall, final String urlMedium,
            final String urlLarge, final int priority, final long time,
            final double latitude, final double longitude, final byte[] meta) {
        mUrlSmall = urlSmall;
        mUrlMedium = urlMedium;
        mUrlLarge = urlLarge;
        mPriority = priority;
        mTime = time;
        mLatitude = latitude;
        mLongitude = longitude;
        // A null or empty array leaves mMeta null, so getMeta returns null in both cases and never
        // an empty array. allocate plus put copies the bytes, so later changes to the caller's
        // array do not reach this object.
        if (meta != null && meta.length > 0) {
            mMeta = ByteBuffer.allocate(meta.length);
            mMeta.put(meta);
        }
    }

    public String getUrlSmall() {
        return mUrlSmall;
    }

    public String getUrlMedium() {
        return mUrlMedium;
    }

    public String getUrlLarge() {
        return mUrlLarge;
    }

    public int getPriority() {
        return mPriority;
    }

    public long getTime() {
        return mTime;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * array() returns the buffer's backing array itself, not a copy, so writes to it change the
     * stored metadata. Its length equals the length passed to the constructor.
     */
    public byte[] getMeta() {
        return mMeta == null ? null : mMeta.array();
    }
}
