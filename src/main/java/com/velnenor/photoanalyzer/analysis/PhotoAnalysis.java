/*
 * Prepares a photo for the native analyzer and checks what comes back. createInputParam reads the
 * original image size from the file and loads a bitmap through ImageUtil.resizeImage with the
 * orientation and the 640/480 bounds. It copies that bitmap's pixels into an ARGB Image and
 * converts each face Rect into fractions of the original size. analyze then hands the image and
 * face list to PhotoAnalyzerWrapper and returns the metadata only if validateMeta accepts it.
 * createInputParam must run first, because analyze reads the param's fields directly.
 */
package com.velnenor.photoanalyzer.analysis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.velnenor.photoanalyzer.lib.Image;
import com.velnenor.photoanalyzer.lib.PhotoAnalyzerWrapper;
import com.velnenor.photoanalyzer.lib.RectRatio;
import com.velnenor.photoanalyzer.util.Constants;
import com.velnenor.photoanalyzer.util.ImageUtil;
import com.velnenor.photoanalyzer.util.Utils;

import java.util.ArrayList;

public class PhotoAnalysis {

    private static final String TAG = "[Photo Analyzer]PhotoAnalysis";

    /**
     * Long-edge and short-edge bounds passed to ImageUtil.resizeImage.
     */
    private static final int RESIZE_LONG = 640;
    private static final int RESIZE_SHORT = 480;

    private Context mContext;

    /**
     * Only createInputParam can build one, since the constructor is private; mFaceList is null
     * when the caller passed no face rectangles.
     */
    public static class InputParam {
        private Image mImage;
        private ArrayList<RectRatio> mFaceList;

        private InputParam(Image image, ArrayList<RectRatio> faceList) {
            mImage = image;
            mFaceList = faceList;
        }
    }

    /**
     * Constructor
     */
    public PhotoAnalysis(Context context) {
        mContext = context;
    }

    /**
     * Returns null when the file is missing, its size cannot be read or no bitmap is loaded. Faces
     * are normalized against the size read from the file, not the resized bitmap, so the fractions
     * hold for any scale.
     */
    public InputParam createInputParam(String filePath, int orientation, ArrayList<Rect> faceRect) {
        InputParam param = null;
        if (Utils.isFileExists(filePath)) {
            Point size = ImageUtil.getImageSize(filePath);
            if (size != null) {
                // load Image
                Bitmap bitmap = ImageUtil.resizeImage(filePath, orientation,
                                                      size, RESIZE_LONG, RESIZE_SHORT);
                if (bitmap != null) {
                    Image image = createImage(bitmap);
                    // The bitmap is recycled as soon as its pixels are copied, so nothing past
                    // this point may touch it.
                    bitmap.recycle();

                    // create face rect
                    ArrayList<RectRatio> faceRectRatio = null;
                    if (faceRect != null) {
                        faceRectRatio = new ArrayList<RectRatio>();
                        for (Rect rect : faceRect) {
                            RectRatio rectInfo = getRectRatio(rect, orientation, size);
                            faceRectRatio.add(rectInfo);
                        }
                    }
                    param = new InputParam(image, faceRectRatio);
                }
            }
        }

        return param;
    }

    /**
     * param must not be null; a null result from createInputParam would throw when its fields are
     * read here.
     */
    public byte[] analyze(InputParam param) {
        byte[] meta = PhotoAnalyzerWrapper.analyze(mContext, param.mImage, param.mFaceList);
        if (!validateMeta(meta)) {
            Log.w(TAG, "photo analysis failed meta length:"
                    + (meta != null ? meta.length : null));
            meta = null;
        }
        return meta;
    }

    /**
     * @param rect is face rect without rotation
     * @param orientation orientation of picture in degrees
     * @param imageSize image size
     *
     * */
    private RectRatio getRectRatio(Rect rect, int orientation, Point imageSize) {
        // Converts an unrotated rect into four fractions in the rotated frame. Example:
        // orientation 90, image 4000x3000, rect left 1000, top 500, width 400, height 600 gives
        // (3000-1100)/3000 = 0.633, 1000/4000 = 0.25, 600/3000 = 0.2 and 400/4000 = 0.1. Any
        // orientation other than 0, 90, 180 or 270 returns null, and that null is added to the
        // face list.
        RectRatio rectRatio = null;
        switch (orientation) {
            case 0:
                rectRatio = new RectRatio((float) rect.left / imageSize.x,
                                          (float) rect.top / imageSize.y,
                                          (float) rect.width() / imageSize.x,
                                          (float) rect.height() / imageSize.y);

                break;
            case 90:
                rectRatio = new RectRatio((float) (imageSize.y - (rect.top + rect.height())) / imageSize.y,
                                          (float) rect.left / imageSize.x,
                                          (float) rect.height() / imageSize.y,
                                          (float) rect.width() / imageSize.x);
                break;
            case 180:
                rectRatio = new RectRatio((float) (imageSize.x - (rect.left + rect.width())) /imageSize.x,
                                          (float) (imageSize.y - (rect.top + rect.height())) /imageSize.y,
                                          (float) rect.width() / imageSize.x,
                                          (float) rect.height() / imageSize.y);
                break;
            case 270:
                rectRatio = new RectRatio((float) rect.top / imageSize.y,
                                          (float) (imageSize.x - (rect.left + rect.width())) /imageSize.x,
                                          (float) rect.height() / imageSize.y,
                                          (float) rect.width() / imageSize.x);
                break;
            default:
                break;
        }
        return rectRatio;
    }

    /**
     * Each pixel is one 4-byte ARGB int, so a row spans width * 4 bytes. A bitmap with zero width
     * or height yields a null Image, which createInputParam still wraps in a param.
     */
    private Image createImage(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        Image image = null;
        if (width > 0 && height > 0) {
            image = new Image();
            image.width = width;
            image.height = height;
            image.buf = null;
            image.bufInt32 = new int [width * height];
            bitmap.getPixels(image.bufInt32, 0, width, 0, 0, width, height);
            image.pitch = width * 4;
            image.order = Image.PixelOrder.QSS_PIXEL_ORDER_INT32_ARGB;
        }

        return image;
    }

    /**
     * Accepts meta only if it is non-null, no longer than META_DATA_MAX_SIZE, and has a non-zero
     * byte among its first 20; an empty array or an all-zero header is rejected.
     */
    private boolean validateMeta(byte[] meta) {
        boolean res = false;

        if (meta != null && meta.length <= Constants.META_DATA_MAX_SIZE) {
            // Valid meta has a non-zero byte among the first 20 bytes
            for (int i = 0; i < 20 && i < meta.length; i++) {
                if (meta[i] != 0) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }
}
