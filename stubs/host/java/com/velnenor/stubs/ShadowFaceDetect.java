/*
 * Stand-in for the device's face engine (native libraries faceengine and faceanalyzer): the
 * natives of com.velnenor.android.hardware.FaceDetect that the program reaches, as a Robolectric
 * shadow. The engine holds no resources here, so start is always ready (0) and stop and the
 * destructor have nothing to free. ShadowFaceDetectPicture does the picture natives.
 */
package com.velnenor.stubs;

import com.velnenor.android.hardware.FaceDetect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.velnenor.android.hardware.FaceDetect", isInAndroidSdk = false)
public class ShadowFaceDetect {

    @Implementation
    protected int nativeStart() {
        return FaceDetect.FACEDETECT_NO_ERROR;
    }

    @Implementation
    protected void nativeStop() {
    }

    @Implementation
    protected void nativeDestructor() {
    }
}
