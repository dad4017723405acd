/*
 * Logging and image-dump helpers for debugging face detection, with every log line tagged by the
 * same fixed tag. The debugMethod variants read the current thread's stack trace to name the
 * calling file, line and method, and optionally that method's own caller. debugStartTime and
 * debugEndTime share one static start time, so they time one span at a time and must be called in
 * that order. outputImageAndRectForDebug writes the request's JPEG bytes to a file on external
 * storage and decodes them back. It then draws requested face rects in red and detected ones in
 * blue, rotates the result by the request's angle, and stores it through saveBitmap.
 */
package com.velnenor.photoanalyzer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.Log;

import com.velnenor.android.hardware.FaceDetect;
import com.velnenor.android.hardware.FaceDetectPicture;
import com.velnenor.photoanalyzer.service.FaceRecognitionParam;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class is debugging utility.
 */
public final class DebugUtil {
    /**
     * Tag passed to every Log call in this class, so all of its output can be filtered together.
     */
    private static final String DEBUG_TAG = "[Photo Analyzer][Face Debug]";
    private static final boolean DEBUG = false;
    /**
     * Set by debugStartTime and read by debugEndTime; as one static field it holds one start time,
     * and a second start call replaces the first.
     */
    private static long mTime = -1;

    /**
     * Debugging method. Write the method name to a log.
     */
    public static void debugMethod() {
        // getFileLineMethod reads a fixed stack depth, so it must be called straight from a
        // debugMethod overload, which must itself be called straight from the code being reported;
        // another wrapper in between would shift the frame that gets named.
        Log.d(DEBUG_TAG, getFileLineMethod());
    }

    /**
     * Debugging method. Write the method name to a log. / @param option log's option clause
     */
    public static void debugMethod(final String option) {
        // The option text follows the location after a single space.
        Log.d(DEBUG_TAG, getFileLineMethod() + " " + option);
    }

    /**
     * Debugging method. Write the method name to a log when this method is called from another
     * method.
     */
    public static void debugMethodWithFrom() {
        // The same fixed depth applies, and one frame further up names the method that called the
        // reported one.
        Log.d(DEBUG_TAG, getFileLineMethodWithFrom());
    }

    /**
     * Debugging method. Write the method name to a log when this method is called from another
     * method. / @param option log's option clause
     */
    public static void debugMethodWithFrom(final String option) {
        Log.d(DEBUG_TAG, getFileLineMethodWithFrom() + " " + option);
    }

    /**
     * Start calculating process time.
     */
    public static void debugStartTime() {
        // uptimeMillis keeps counting regardless of wall-clock changes, so the difference taken in
        // debugEndTime cannot be thrown off by the user setting the clock.
        mTime = SystemClock.uptimeMillis();
        Log.d(DEBUG_TAG, "-----calc start----------");
    }

    /**
     * End calculating process time.
     */
    public static void debugEndTime() {
        long endTime = SystemClock.uptimeMillis();
        // For example a start at 1000 and an end at 1250 logs 250 ms.
        long diff = endTime - mTime;
        Log.d(DEBUG_TAG, "------calc end-----------" + diff + " ms.");
    }

    /**
     * Log heap size.
     */
    public static void debugHeapSize() {
        Runtime runtime = Runtime.getRuntime();
        // Bytes are divided by 1024 before the int cast, so 268435456 bytes are logged as 262144
        // [KB].
        Log.d(DEBUG_TAG, "TotalMemory = " + (int)(runtime.totalMemory() / 1024) + "[KB]");
        Log.d(DEBUG_TAG, "FreeMemory  = " + (int)(runtime.freeMemory() / 1024) + "[KB]");
        // Used memory is the claimed heap minus its free part; MaxMemory below is the ceiling the
        // heap may grow to.
        Log.d(DEBUG_TAG, "UsedMemory  = "
                + (int)((runtime.totalMemory() - runtime.freeMemory()) / 1024) + "[KB]");
        Log.d(DEBUG_TAG, "MaxMemory   = " + (int)(runtime.maxMemory() / 1024) + "[KB]");
    }

    private static String getFileLineMethod() {
        // Each getStackTrace call captures a new trace, but all three run at the same depth, so
        // index 4 names the same frame each time.
        return Thread.currentThread().getStackTrace()[4].getFileName() + ":"
                + Thread.currentThread().getStackTrace()[4].getLineNumber() + " "
                + Thread.currentThread().getStackTrace()[4].getMethodName();
    }

    private static String getFileLineMethodWithFrom() {
        // Index 5 is the frame above index 4, which is the caller of the method being reported.
        return Thread.currentThread().getStackTrace()[4].getFileName() + ":"
                + Thread.currentThread().getStackTrace()[4].getLineNumber() + " "
                + Thread.currentThread().getStackTrace()[4].getMethodName() + " is called from "
                + Thread.currentThread().getStackTrace()[5].getMethodName() + "("
                + Thread.currentThread().getStackTrace()[5].getFileName() + ":"
                + Thread.currentThread().getStackTrace()[5].getLineNumber() + ")";
    }

    /**
     * dump byte array
     *
     * @param buffer byte array
     */
    public static void dumpByteArray(byte[] buffer) {
        // A null buffer produces no log line at all.
        if (buffer != null) {
            StringBuffer str = new StringBuffer();
            int i, maxSize;

            // At most the first 20 bytes are logged, which keeps the line short for large buffers.
            if (buffer.length < 20) {
                maxSize = buffer.length;
            } else {
                maxSize = 20;
            }

            for (i = 0; i < maxSize; i++) {
                // Values are appended as signed decimals with no separator, so bytes {1, -2, 30}
                // print as "1-230".
                str.append(buffer[i]);
            }

            Log.d(DEBUG_TAG, "buffer=" + str.toString());
        }
    }

    /**
     * output Image data for Debug The folder name is "DEBUG_OUTPUT_DATA" The file name is
     * Long.toString(System.currentTimeMillis()) debug data are 4 below. input image without
     * rotation input face rect without rotation output face rect with rotation output image with
     * rotation
     *
     * @param requestParam requestParam
     * @param newFaceDataList newFaceDataList
     */
    public static void outputImageAndRectForDebug(final FaceRecognitionParam requestParam,
            final ArrayList<FaceDetectPicture.FacialMetadataResults.FaceData> newFaceDataList) {
        // The millisecond timestamp names both the raw JPEG written here, which has no extension
        // and sits in the storage root, and the annotated image saved at the end.
        String fileName = Long.toString(System.currentTimeMillis());
        File file = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
        BufferedOutputStream buffer = null;
        try {
            buffer = new BufferedOutputStream(new FileOutputStream(file));
            // The JPEG bytes are written unchanged so that BitmapFactory can decode them from the
            // file just below.
            buffer.write(requestParam.mJpgbinary);
        } catch (final FileNotFoundException e) {
        } catch (final IOException e) {
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                }
            }
        }

        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Nothing was written, so there is nothing to draw on.
        if (bm == null) {
            return;
        }
        int srcWidth = bm.getWidth();
        int srcHeight = bm.getHeight();
        // Canvas needs a mutable bitmap, and a decoded bitmap is immutable by default, so a blank
        // ARGB_8888 bitmap of the same size is drawn on instead.
        Bitmap fileBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Bitmap dstbmp = Bitmap.createBitmap(bm, 0, 0, srcWidth, srcHeight);

        Canvas canvas = new Canvas(fileBitmap);
        Rect sRect = new Rect(0, 0, srcWidth, srcHeight);
        Rect dRect = new Rect(0, 0, srcWidth, srcHeight);
        // Equal source and destination rects copy the image at a 1:1 scale, so the rect
        // coordinates below land on the same pixels.
        canvas.drawBitmap(dstbmp, sRect, dRect, null);

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // Requested rects are drawn unchanged as 4-pixel red outlines.
        for (FaceRecognitionParam.RectParams rect : requestParam.mRectList) {
            Rect r = new Rect(rect.mFaceRect.left, rect.mFaceRect.top, rect.mFaceRect.right,
                    rect.mFaceRect.bottom);
            canvas.drawRect(r, paint);
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(15);
        // Legend labels; the colour of each label matches the colour of the outlines it names.
        canvas.drawText("requested rect", 100, 100, textPaint);

        textPaint.setColor(Color.BLUE);
        canvas.drawText("detected rect", 100, 300, textPaint);

        paint.setColor(Color.BLUE);
        for (FaceDetectPicture.FacialMetadataResults.FaceData facedata : newFaceDataList) {
            // FaceData gives x, y, width and height, so right and bottom are found by adding the
            // size; x 10 with width 50 gives right 60.
            Rect r = new Rect(facedata.position.x, facedata.position.y,
                    facedata.position.x + facedata.position.width, facedata.position.y
                            + facedata.position.height);
            canvas.drawRect(r, paint);
        }
        canvas.save();
        // Rotation happens after drawing so that the outlines and labels turn with the image; the
        // output goes to DEBUG_OUTPUT_DATA/<timestamp>.jpg.
        saveBitmap(rotate(fileBitmap, requestParam.mAngle), "DEBUG_OUTPUT_DATA", fileName);
    }

    private static Bitmap rotate(final Bitmap inputBitmap, final int angle) {
        // The angle is first mapped to a quarter-turn type and then back to degrees, so 100 gives
        // 90 and 10 gives 0; any type other than the three listed rotates by 0.
        int orientation = ImageUtil.getRotationType(angle);
        int degrees = 0;
        if (orientation == FaceDetect.FACEDETECT_90DEGRREES) {
            degrees = 90;
        } else if (orientation == FaceDetect.FACEDETECT_180DEGRREES) {
            degrees = 180;
        } else if (orientation == FaceDetect.FACEDETECT_270DEGRREES) {
            degrees = 270;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With 90 or 270 degrees the result has its width and height swapped; filtering smooths
        // the resampled pixels.
        return Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(),
                inputBitmap.getHeight(), matrix, true);
    }

    /**
     * save bitmap...
     *
     * @param bitmap bitmap
     * @param directory directory
     * @param fileName fileName
     */
    public static void saveBitmap(final Bitmap bitmap, final String directory,
            final String fileName) {

        String strFileName;
        // The folder is a child of the external storage root.
        String strFolderPath = Environment.getExternalStorageDirectory() + "/" + directory + "/";
        File fileFolderPath = new File(strFolderPath);
        if (!fileFolderPath.exists()) {
            boolean mkdirs = fileFolderPath.mkdirs();
            // A failed mkdirs is only logged, and the method still tries to write the file.
            if (!mkdirs) {
                Log.w(DEBUG_TAG, "mkdirs failure.");
            }
        }
        strFileName = strFolderPath + fileName + ".jpg";

        File file = new File(strFileName);
        try {
            // createNewFile only reports whether the file was new; the FileOutputStream below
            // opens the file either way and overwrites any older content.
            file.createNewFile();
        } catch (IOException e) {
            Log.w(DEBUG_TAG, e.getMessage());
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // JPEG is written at quality 100, the highest the encoder takes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.w(DEBUG_TAG, e.getMessage());
            }
        }
    }

}
