/*
 * Single entry point that picks the sync makeFacialMetadata overload of FaceDetectPicture from the
 * runtime type of an input object. Each input type extends one of the three picture info classes
 * and carries the marker interface, and its fields are copied into a new base-class instance
 * before the call.
 */
package com.velnenor.android.hardware;

/**
 * LocalAlbum用にFaceDetectPictureのラッパークラスです.
 */
public class FaceDetectPictureFacade {

    /**
     * LocalAlbum用のFaceDetectParamBaseクラスです.
     */
    public interface FaceDetectParamBase {
    }

    /**
     * LocalAlbum用のInputJpegBinaryInfoクラスです.
     */
    public static class InputJpegBinaryInfo
        extends FaceDetectPicture.JpegBinaryInfo
        implements FaceDetectParamBase {
    }

    /**
     * LocalAlbum用のInputJpegFileInfoクラスです.
     */
    public static class InputJpegFileInfo
        extends FaceDetectPicture.JpegFileInfo
        implements FaceDetectParamBase {
    }

    /**
     * LocalAlbum用のInputRgbBinaryInfoクラスです.
     */
    public static class InputRgbBinaryInfo
        extends FaceDetectPicture.RgbBinaryInfo
        implements FaceDetectParamBase {
    }

    /**
     * @param faceDetect FaceDetectPicture.
     * @param baseInfo 顔認識対象画像の情報を提供.
     * @param results 認識結果.
     * @return 認識結果.
     */
    public static final int makeFacialMetadata(
        FaceDetectPicture faceDetect,
        FaceDetectParamBase baseInfo,
        FaceDetectPicture.FacialMetadataResults results)
    {
        int makeFacialRet;
        // The three input classes extend unrelated bases, so at most one check matches; the order
        // matters only for readability.
        if (baseInfo instanceof InputRgbBinaryInfo) {
            InputRgbBinaryInfo inputRgbBinaryInfo = (InputRgbBinaryInfo) baseInfo;
            FaceDetectPicture.RgbBinaryInfo rgbBinaryInfo = new FaceDetectPicture.RgbBinaryInfo();
            // The copy is shallow: the byte array is shared, not duplicated.
            rgbBinaryInfo.data = inputRgbBinaryInfo.data;
            rgbBinaryInfo.height = inputRgbBinaryInfo.height;
            rgbBinaryInfo.width = inputRgbBinaryInfo.width;
            rgbBinaryInfo.rotationType = inputRgbBinaryInfo.rotationType;
            makeFacialRet = faceDetect.makeFacialMetadata(rgbBinaryInfo, results);
        } else if (baseInfo instanceof InputJpegBinaryInfo) {
            InputJpegBinaryInfo inputJpegBinaryInfo = (InputJpegBinaryInfo) baseInfo;
            FaceDetectPicture.JpegBinaryInfo jpegBinaryInfo = new FaceDetectPicture.JpegBinaryInfo();
            jpegBinaryInfo.data = inputJpegBinaryInfo.data;
            // length is copied as given and is not checked against data.length.
            jpegBinaryInfo.length = inputJpegBinaryInfo.length;
            jpegBinaryInfo.rotationType = inputJpegBinaryInfo.rotationType;
            makeFacialRet = faceDetect.makeFacialMetadata(jpegBinaryInfo, results);
        } else if (baseInfo instanceof InputJpegFileInfo) {
            InputJpegFileInfo inputJpegFileInfo = (InputJpegFileInfo) baseInfo;
            FaceDetectPicture.JpegFileInfo jpegFileInfo = new FaceDetectPicture.JpegFileInfo();
            // Only these two fields reach native code; an input with rotationType
            // FACEDETECT_90DEGRREES passes the value 1 along with the path.
            jpegFileInfo.pathName = inputJpegFileInfo.pathName;
            jpegFileInfo.rotationType = inputJpegFileInfo.rotationType;
            makeFacialRet = faceDetect.makeFacialMetadata(jpegFileInfo, results);
        } else {
            // Reached for a null baseInfo or for any other implementation of the marker interface.
            throw new IllegalArgumentException();
        }
        return makeFacialRet;
    }
}
