/*
 * Carries the two counts of an analysis progress report, all images and analysed images, across a
 * binder as a Parcelable. writeToParcel writes the counts in one order and CREATOR reads them back
 * in that same order, so any new field has to go in at the same place in both.
 */
package com.velnenor.photoanalyzer.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The analysis progress handed to the observers: how many images there are and how many of them
 * are analyzed.
 */
public class RemoteAnalysisProgress implements Parcelable {

    private final int mImageCount;
    private final int mAnalyzedImageCount;

    public RemoteAnalysisProgress(final int imageCount, final int analyzedImageCount) {
        mImageCount = imageCount;
        mAnalyzedImageCount = analyzedImageCount;
    }

    public int getImageCount() {
        return mImageCount;
    }

    public int getAnalyzedImageCount() {
        return mAnalyzedImageCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mImageCount);
        dest.writeInt(mAnalyzedImageCount);
    }

    public static final Parcelable.Creator<RemoteAnalysisProgress> CREATOR =
            new Parcelable.Creator<RemoteAnalysisProgress>() {
        @Override
        public RemoteAnalysisProgress createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt becomes the image
            // count, matching the order writeToParcel used.
            return new RemoteAnalysisProgress(in.readInt(), in.readInt());
        }

        @Override
        public RemoteAnalysisProgress[] newArray(int size) {
            return new RemoteAnalysisProgress[size];
        }
    };
}
