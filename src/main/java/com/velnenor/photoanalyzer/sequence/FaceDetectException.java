package com.velnenor.photoanalyzer.sequence;

/**
 * Face detection exception.
 */
public class FaceDetectException extends Exception {

    /** SerialVersionUID */
    private static final long serialVersionUID = 1L;

    /** サービス初期化エラー文字列 */
    public static final String FAILED_INITIALIZE = "Failed initialize of face detect.";

    /**
     * コンストラクタ
     * @param msg エラーメッセージ
     */
    public FaceDetectException(String msg) {
        // createFaceDetect passes FAILED_INITIALIZE when FaceDetectPicture.start() returns
        // nonzero.
        super(msg);

    }
}
