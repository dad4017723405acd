/*
 * Prepares the input for detecting one face: a requested face rect in full-image coordinates is
 * scaled down by the image sample size, widened by margins and cut from the downsampled image as
 * raw pixel bytes with a rotation type. getOriginalRect does the reverse, turning a rect found
 * inside that crop into full-image coordinates. buildRgbBinaryInfo must run before
 * getInputRgbBinaryInfo, which returns null until then.
 */
package com.velnenor.photoanalyzer.util;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.velnenor.android.hardware.FaceDetect;
import com.velnenor.android.hardware.FaceDetectPictureFacade;
import com.velnenor.photoanalyzer.service.FaceRecognitionParam;

public class FaceDetectParamBaseBuilder {

    /**
     * Margins as fractions of the scaled face width; each is added on both sides, and the vertical
     * one is also based on width.
     */
    private static float PLUS_SCALE_WIDTH = 0.4f;
    private static float PLUS_SCALE_HEIGHT = 0.45f;

    private final FaceRecognitionParam.RectParams mRectParams;
    private final int mAngle;
    private final Bitmap mImage;
    private final int mImageSampleSize;
    /**
     * Stays null unless buildRgbBinaryInfo runs with a non-null image.
     */
    private FaceDetectPictureFacade.InputRgbBinaryInfo mRgbBinaryInfo;

    public FaceDetectParamBaseBuilder(final FaceRecognitionParam.RectParams rectParams,
            final int angle, final Bitmap image, final int imageSampleSize) {
        mRectParams = rectParams;
        mAngle = angle;
        mImage = image;
        mImageSampleSize = imageSampleSize;
    }

    public void buildRgbBinaryInfo() {
        if (mImage != null) {
            mRgbBinaryInfo = new FaceDetectPictureFacade.InputRgbBinaryInfo();
            Bitmap face;
            Rect rect;
            int x;
            int y;
            int height;
            int width;
            byte[] data;
            // Full-image coordinates are divided by the sample size with integer division; left
            // 400 with sample size 4 becomes 100.
            x = mRectParams.mFaceRect.left / mImageSampleSize;
            y = mRectParams.mFaceRect.top / mImageSampleSize;
            height = (mRectParams.mFaceRect.bottom - mRectParams.mFaceRect.top) / mImageSampleSize;
            width = (mRectParams.mFaceRect.right - mRectParams.mFaceRect.left) / mImageSampleSize;
            rect = new Rect(x, y, x + width, y + height);
            // createBitmap adds the margins and clips the crop to the image bounds.
            face = ImageUtil.createBitmap(mImage, rect, PLUS_SCALE_WIDTH, PLUS_SCALE_HEIGHT);
            data = ImageUtil.pixelsToBuffer(face);

            // When the pixels cannot be converted, the info object stays in place but its fields
            // are not set.
            if (data != null) {
                mRgbBinaryInfo.data = data;
                // The short casts fit, because pixelsToBuffer returns null for sides above
                // Short.MAX_VALUE.
                mRgbBinaryInfo.width = (short)face.getWidth();
                mRgbBinaryInfo.height = (short)face.getHeight();
                mRgbBinaryInfo.rotationType = ImageUtil.getRotationType(mAngle);
            }
        }
    }

    public FaceDetect.Rect getOriginalRect(FaceDetect.Rect faceRect) {
        int x = faceRect.x;
        int y = faceRect.y;
        int width = faceRect.width;
        int height = faceRect.height;
        float detectFaceWidth = (float)mRectParams.mFaceRect.width() / mImageSampleSize;
        int plusSizeWidth = (int)(PLUS_SCALE_WIDTH * detectFaceWidth);
        // As in createBitmap, both margins come from the face width.
        int plusSizeHeight = (int)(PLUS_SCALE_HEIGHT * detectFaceWidth);
        // The crop offset is added only when the widened crop starts past 0; otherwise
        // createBitmap clipped it to 0 and the detected value is already relative to the image
        // edge. With left 400, width 200 and sample size 4, the margin is 20 and the crop starts
        // at 80, so a detected x of 10 becomes 90.
        if ((mRectParams.mFaceRect.left / mImageSampleSize - plusSizeWidth) > 0) {
            x = x + mRectParams.mFaceRect.left / mImageSampleSize - plusSizeWidth;
        }
        if ((mRectParams.mFaceRect.top / mImageSampleSize - plusSizeHeight) > 0) {
            y = y + mRectParams.mFaceRect.top / mImageSampleSize - plusSizeHeight;
        }
        // Multiplying by the sample size returns to full-image scale, so the 90 above becomes 360.
        return new FaceDetect.Rect(x * mImageSampleSize, y * mImageSampleSize,
                width * mImageSampleSize, height * mImageSampleSize);
    }

    public FaceDetectPictureFacade.InputRgbBinaryInfo getInputRgbBinaryInfo() {
        return mRgbBinaryInfo;
    }

    public String getFaceUuid() {
        return mRectParams.mFaceUuid;
    }
}
