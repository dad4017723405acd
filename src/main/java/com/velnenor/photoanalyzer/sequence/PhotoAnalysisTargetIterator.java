/*
 * Walks a list of new images and yields the next one to analyze, or null when none qualifies. With
 * photo analysis enabled, every image is yielded in order. With only camera-image analysis
 * enabled, images whose path CameraImageChecker rejects are skipped. With neither, next returns
 * null but still advances the index.
 */
package com.velnenor.photoanalyzer.sequence;

import android.content.Context;

import com.velnenor.photoanalyzer.database.ImageInfoItem;
import com.velnenor.photoanalyzer.util.CameraImageChecker;

import java.util.ArrayList;
import java.util.Iterator;

class PhotoAnalysisTargetIterator implements Iterator<ImageInfoItem> {

    private static final String TAG = "[Photo Analyzer]PhotoAnalysisTargetIterator";

    private int mIndex = 0;
    private ImageSequence.Configuration mConfig = null;
    private ArrayList<ImageInfoItem> mNewTargets = null;
    private Context mContext;
    private CameraImageChecker mCameraImageChecker;

    public PhotoAnalysisTargetIterator(Context context, ArrayList<ImageInfoItem> newImageExtra, ImageSequence.Configuration condition) {
        mContext = context;
        mNewTargets = newImageExtra;
        mConfig = condition;
        mCameraImageChecker = new CameraImageChecker(context);
    }

    @Override
    public boolean hasNext() {
        // Counts the remaining list entries and ignores the settings, so next can return null
        // while this is true.
        return mNewTargets.size() > mIndex;
    }

    @Override
    public ImageInfoItem next() {
        ImageInfoItem target = null;
        if (mConfig.isPhotoAnalysisEnable(mContext) == true) {
            if (mNewTargets.size() > mIndex) {
                target = mNewTargets.get(mIndex);
            }
        } else if (mConfig.isCameraImageAnalysisEnable(mContext) == true) {
            // Skips non-camera images; on a match, continue rechecks the condition, which now
            // stops because target is set, leaving mIndex on the match. Example: for [a, b] where
            // only b is a camera image, next returns b and leaves mIndex at 2.
            while (mNewTargets.size() > mIndex && target == null) {
                ImageInfoItem item = mNewTargets.get(mIndex);
                if (mCameraImageChecker.isCameraImage(item.path) == true) {
                    target = item;
                    continue;
                }
                mIndex++;
            }
        }
        // Moves past the returned item; when nothing matched, this moves the index past the end of
        // the list.
        mIndex++;
        return target;
    }

    @Override
    public void remove() {
        throw  new UnsupportedOperationException();
    }

}
