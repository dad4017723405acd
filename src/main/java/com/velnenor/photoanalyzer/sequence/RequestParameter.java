/*
 * Holds one request's fields with no logic: id, callback, image URI, face-id arrays and JPEG
 * binary info.
 */
package com.velnenor.photoanalyzer.sequence;

import android.net.Uri;

import com.velnenor.photoanalyzer.service.FaceRecognitionParam;
import com.velnenor.photoanalyzer.service.IRemoteSimilarFaceCallback;

public class RequestParameter {
    public FaceRecognitionParam mParamJpegBinaryInfo;

    public String requestId;

    public IRemoteSimilarFaceCallback callback;

    public Uri uri = null;

    public int[] selectFaceId;

    public int[] showingFaceId;
}
