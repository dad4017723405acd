/*
 * Picture-based face analysis built on FaceDetect: it makes facial metadata (face rectangles, yaw,
 * feature vectors, error codes, smile scores) from RGB data, JPEG bytes or a JPEG file, compares
 * feature vectors into a similarity score, and groups faces by clustering. Each operation has a
 * sync overload that fills a results object and returns the native int, and an async overload that
 * takes a callback; async results return through postEventFromNative and this class's EventHandler
 * on the constructing thread's Looper. The constructor binds the native context through a weak
 * reference, close releases it with finalize as a fallback, and stop cancels deliveries not yet
 * made.
 */
package com.velnenor.android.hardware;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * スマイル、特徴ベクトルの抽出や値の比較、自分が持つDBのグルーピング処理等を行うクラスです.
 */
public class FaceDetectPicture extends FaceDetect {
    /**
     * Message.what codes for async results, set above the base codes 0 and 1 so that the subclass
     * handler can pass the base codes to the base handler.
     */
    private static final int FACEDETECT_MAKEMDATACB = 2;
    private static final int FACEDETECT_VERIFYCB = 3;
    private static final int FACEDETECT_CLUSTERINGCB = 4;

    /**
     * Log prefix for this class's postEventFromNative, separate from the base class prefix.
     */
    private final static String SUB_TAG = "[FaceDetectPicture]: ";

    /**
     * Starts at 0 and is left for the native methods to manage; Java code only resets it in the
     * constructor.
     */
    private int mNativeContext; // accessed by native methods
    /**
     * This private field hides the inherited mEventHandler; this class's postEventFromNative and
     * stop use this field, while the base constructor fills the inherited one.
     */
    private EventHandler mEventHandler;
    /**
     * Set by close so that finalize does not call nativeDestructor a second time.
     */
    private boolean mIsCalledNativeDestructor;

    /**
     * Clustering機能にて使用するデータです.
     */
    public static class ClusteringData {
        /**
         * Verify結果です.
         */
        public byte[] verifyResults;
        /**
         * クラスタリング結果です.
         */
        public int[] clusteringResults;
        /**
         * 顔の数です.
         */
        public int faceNum;
    }

    /**
     * Clustring実行結果を通知するコールバックのインターフェースです.
     */
    public interface ClusteringCallback {
        /**
         * Clustring実行結果を通知します.
         * @param results 結果
         */
        void onClusteringResults(ClusteringResults results);
    }

    /**
     * Clustring実行結果のデータです.
     */
    public static class ClusteringResults {
        /**
         * 本検出処理結果の配列です.
         * どのグループに属すしているかをグループ番号が格納されます.
         */
        public int[] clusteringResults;
    }

    /**
     * Verfify機能にて使用する特徴ベクトルのデータです.
     */
    public static class VerifyData {
        /**
         * 特徴ベクトル保存領域です.
         */
        public byte[] featureVector;
        /**
         * 角度パラメタです.
         */
        public float  yaw;

        /**
         * toStringメソッドです.
         */
        @Override
        public String toString() {
            // Prints only the vector's length, not its bytes, and prints "null" when there is no
            // vector; a 1060-byte vector shows as featureVector=[1060].
            StringBuffer str = new StringBuffer();
            str.append("\n" + getClass().getName() + "\n");
            str.append("featureVector=[" + (featureVector == null ? null : featureVector.length)
                    + "]\n");
            str.append("yaw=[" + yaw + "]\n");
            return str.toString();
        }
    }

    /**
     * Verify実行結果を通知するコールバックのインターフェースです.
     */
    public interface VerifyCallback {
        /**
         * Verify実行結果を通知します.
         * @param results 結果
         */
        void onVerifyResults(VerifyResults results);
    }

    /**
     * Verify実行結果のデータです.
     */
    public static class VerifyResults {
        /**
         * 類似度スコアです.
         */
        public byte similalityScore;
    }

    /**
     * makeFacialMetadata機能にて使用するバイナリのデータです.
     */
    public static class RgbBinaryInfo {
        /**
         * バイナリデータです.
         */
        public byte[] data;
        /**
         * バイナリデータの高さです.
         */
        public short height;
        /**
         * バイナリデータの幅です.
         */
        public short width;
        /**
         * バイナリデータの回転角です.
         * この回転角は画像全体を回転させる角度ではなく、回転した画像がバイナリとして存在していると思われるときに、
         * 第1引数の回転角に応じて元の向きに戻すときの回転角を指定します.
         */
        public int rotationType = FaceDetect.FACEDETECT_0DEGRREES;
    }

    /**
     * makeFacialMetadata機能にて使用するjpegファイルのデータです.
     */
    public static class JpegFileInfo {
        /**
         * jpegファイルファイルのパス名です.
         */
        public String pathName;
        /**
         * jpegファイルの回転角です.
         * この回転角はjpeg画像全体の回転角ではなく、回転したjpeg画像が何らかの原因で存在するときに、
         * その画像を本来の向きに戻すときに必要な角度を指します.
         */
        public int rotationType = FaceDetect.FACEDETECT_0DEGRREES;
    }

    /**
     * makeFacialMetadata機能にて使用するjpegデータです.
     */
    public static class JpegBinaryInfo {
        /**
         * jpegバイナリデータです.
         */
        public byte[] data;
        /**
         * jpegバイナリデータの長さです.
         */
        public int length;
        /**
         * jpegバイナリデータの回転角です.
         * この回転角はバイナリの内容を本来の向きに戻すときに必要な角度を指します.
         */
        public int rotationType = FaceDetect.FACEDETECT_0DEGRREES;
    }

    /**
     * makeFacialMetadata機能が実行結果として返してくる構造体です.
     */
    public static class FacialMetadataResults {
        /**
         * 顔の位置とエラー情報、および笑顔点数の構造体です.
         */
        public static class FaceData {
            /**
             * 書き込んだ特徴ベクトルの情報です.
             */
            public byte[] featureVectore;
            /**
             * 顔の位置です.
             */
            public Rect position;
            /**
             * 角度です.
             */
            public float yaw;
            /**
             * エラー情報です.
             */
            public int errorInformation;

            /**
             * 笑顔の度合いです.
             */
            public int smileScore;
        }

        /**
         * 検出された顔の数です.
         */
        public int faceNum;

        /**
         * 顔の位置情報です.
         */
        public FaceData[] faceData;
    }

    /**
     * makeFacialMetadataの実行結果をこないに伝えるコールバックです.
     */
    public interface FacialMetadataCallback {
        /**
         * makeFacialMetadataの実行結果をこないに伝えるコールバックです.
         * @param results 結果
         */
        void onFacialMetadata(FacialMetadataResults results);
    }

    /**
     * インスタンスを作成します. この中でNative側とJava側の関連付けを行うため、
     * 各メソッドを呼び出す前に必ず作成オブジェクトの中にあるメソッド呼び出しを呼び出す必要があります.
     */
    public FaceDetectPicture() {
        // Reset before the native constructor runs, so finalize will call the destructor unless
        // close is called.
        mIsCalledNativeDestructor = false;
        mNativeContext = 0;

        // Created before the native constructor so that a handler already exists for any event
        // native code posts from then on.
        mEventHandler = createEventHandler();

        // A weak reference lets the instance be collected; postEventFromNative then finds get()
        // returning null and drops the event.
        nativePictureConstructor(new WeakReference(this));
    }

    private native void nativePictureConstructor(Object weakThis);

    /**
     * Face認識で行う、自DBのグルーピングを行います.
     * 第2引数で、Javaから渡された処理方法によって通知先の仕方が異なります.
     * @param cbdata Clusteringデータ
     * @param cb コールバックの設定インターフェース
     */
    public final void clustering(ClusteringData cbdata, ClusteringCallback cb) {
        // Returns at once; the result comes back as a FACEDETECT_CLUSTERINGCB message, and the
        // handler casts objpack.cb to ClusteringCallback.
        nativeClusteringAsync(cbdata, cb);
    }
    private native void nativeClusteringAsync(
            final Object cbdata,
            final Object cb);

    /**
     * Face認識で行う、自DBのグルーピングを行います.
     * 第2引数で、Javaから渡された処理方法によって通知先の仕方が異なります.
     * @param cbdata Clustringデータ
     * @param cb 結果
     * @return 戻り値
     */
    public final int clustering(ClusteringData cbdata, ClusteringResults cb) {
        // Here cb is a results object passed to native code, not a listener; the native int is
        // returned unchanged.
        return nativeClusteringSync(cbdata, cb);
    }
    private native int nativeClusteringSync(Object cbdata, Object cb);

    /**
     * 画像から顔のメタデータを生成します.
     * @param jpegData バイナリデータ
     * @param cb コールバック
     */
    public final void makeFacialMetadata(JpegBinaryInfo jpegData, FacialMetadataCallback cb) {
        // Async result comes back as FACEDETECT_MAKEMDATACB; the handler applies
        // makeFacialConvErrorInfo before the callback sees it.
        nativeMakeFacialMetadataJpegBinaryAsync(jpegData, cb);
    }
    private native void nativeMakeFacialMetadataJpegBinaryAsync(Object jpegData, Object cb);

    /**
     * 画像から顔のメタデータを生成します.
     * @param jpegData バイナリデータ
     * @param cb 結果
     * @return 戻り値
     */
    public final int makeFacialMetadata(JpegBinaryInfo jpegData, FacialMetadataResults cb) {
        // Error codes are normalised only after the native call returns, so callers always see
        // either FACEDETECT_NO_ERROR or FACEDETECT_FAILED_ERROR per face.
        int ret = nativeMakeFacialMetadataJpegBinarySync(jpegData, cb);
        makeFacialConvErrorInfo(cb);
        return ret;
    }
    private native int nativeMakeFacialMetadataJpegBinarySync(Object jpegData, Object cb);

    /**
     * 画像から顔のメタデータを生成します.
     * @param jpegData ファイル名
     * @param cb コールバック
     */
    public final void makeFacialMetadata(JpegFileInfo jpegData, FacialMetadataCallback cb) {
        // Only pathName and rotationType are passed on; a null jpegData throws
        // NullPointerException before any native call.
        nativeMakeFacialMetadataJpegFileAsync(jpegData.pathName, jpegData.rotationType, cb);
    }
    private native void nativeMakeFacialMetadataJpegFileAsync(String filePath, int rotationType, Object cb);

    /**
     * 画像から顔のメタデータを生成します.
     * @param jpegData ファイル名
     * @param cb 結果
     * @return 戻り値
     */
    public final int makeFacialMetadata(JpegFileInfo jpegData, FacialMetadataResults cb) {
        // Same field unpacking as the async file overload, then the same per-face error
        // normalisation as the other sync forms.
        int ret = nativeMakeFacialMetadataJpegFileSync(jpegData.pathName, jpegData.rotationType, cb);
        makeFacialConvErrorInfo(cb);
        return ret;
    }
    private native int nativeMakeFacialMetadataJpegFileSync(String filePath, int rotationType, Object cb);

    /**
     * 画像から顔のメタデータを生成します.
     * @param rgbData バイナリデータ
     * @param cb コールバック
     */
    public final void makeFacialMetadata(RgbBinaryInfo rgbData, FacialMetadataCallback cb) {
        // Unlike the file overloads, the whole RgbBinaryInfo object goes to native code, which
        // reads data, height, width and rotationType itself.
        nativeMakeFacialMetadataRgbBinaryAsync(rgbData, cb);
    }
    private native void nativeMakeFacialMetadataRgbBinaryAsync(Object rgbData, Object cb);

    /**
     * 画像から顔のメタデータを生成します.
     * @param rgbData バイナリデータ
     * @param cb 結果
     * @return 戻り値
     */
    public final int makeFacialMetadata(RgbBinaryInfo rgbData, FacialMetadataResults cb) {
        // Follows the same order as the other sync overloads: native fill, then error
        // normalisation, then return of the native int.
        int ret = nativeMakeFacialMetadataRgbBinarySync(rgbData, cb);
        makeFacialConvErrorInfo(cb);
        return ret;
    }
    private native int nativeMakeFacialMetadataRgbBinarySync(Object rgbData, Object cb);

    /**
     * エラーのある顔データのエラー情報をFACEDETECT_FAILED_ERRORに置き換えます.
     * @param cb 結果
     */
    private final void makeFacialConvErrorInfo(FacialMetadataResults cb) {
        // A null faceData array is skipped; otherwise faceData must hold at least faceNum non-null
        // entries or the loop throws.
        if (cb.faceData != null) {
            for (int i = 0; i < cb.faceNum; i++) {
                // Any non-zero code is collapsed to one value, so a face code of 5 becomes
                // FACEDETECT_FAILED_ERROR while 0 stays FACEDETECT_NO_ERROR.
                if (cb.faceData[i].errorInformation !=
                        FaceDetect.FACEDETECT_NO_ERROR) {
                    cb.faceData[i].errorInformation =
                    FaceDetect.FACEDETECT_FAILED_ERROR;
                }
            }
        }
    }

    /**
     * 何も行いません.
     * @param rgbData バイナリデータ
     * @param cb コールバック
     */
    public final void searchFace(RgbBinaryInfo rgbData, SearchFaceCallback cb) {
    }

    /**
     * 何も行わず、FACEDETECT_NO_ERRORを返します.
     * @param rgbData バイナリデータ
     * @param cb 結果
     * @return 戻り値
     */
    public final int searchFace(RgbBinaryInfo rgbData, SearchResults cb) {
        // Neither argument is read, and the result object is left untouched.
        return FACEDETECT_NO_ERROR;
    }

    /**
     * 顔の特徴ベクトル情報から類似度を返却します.
     * @param sourceVector バイナリデータ
     * @param compareVector バイナリデータ
     * @param cb コールバック
     */
    public final void verify(
            VerifyData sourceVector,
            VerifyData compareVector,
            VerifyCallback cb) {
        // The result comes back as FACEDETECT_VERIFYCB, and the handler casts objpack.cb to
        // VerifyCallback and the payload to VerifyResults.
        nativeVerifyAsync(sourceVector, compareVector, cb);
    }
    private native void nativeVerifyAsync(
            final Object sourceVector,
            final Object compareVector,
            final Object cb);

    /**
     * 顔の特徴ベクトル情報から類似度を返却します.
     * @param sourceVector バイナリデータ
     * @param compareVector バイナリデータ
     * @param cb 結果
     * @return 戻り値
     */
    public final int verify(
            VerifyData sourceVector,
            VerifyData compareVector,
            VerifyResults cb) {
        // Both vectors and the result object go straight to native code; the native int is
        // returned as is.
        return nativeVerifySync(sourceVector, compareVector, cb);
    }
    private native int nativeVerifySync(Object vectorTemplate1Vector, Object vectorTemplate2Vector, Object cb);

    /**
     * 顔の特徴ベクトル情報から類似度を返却します.
     * @param sourceVector バイナリデータ
     * @param compareVector バイナリデータ
     * @param cb 結果
     * @return 戻り値
     */
    public final int verifyList(
            ArrayList<VerifyData> sourceVector,
            ArrayList<VerifyData> compareVector,
            VerifyResults cb) {
        // Lists become Object[] arrays of VerifyData, with their sizes passed alongside; 3 sources
        // and 5 candidates give arrays of length 3 and 5 plus the counts 3 and 5. A null list
        // throws before native code runs.
        return nativeVerifyListsSync(
                sourceVector.toArray(), compareVector.toArray(), sourceVector.size(), compareVector.size(), cb);
    }
    private native int nativeVerifyListsSync(
            Object[] vectorTemplate1Vector,
            Object[] vectorTemplate2Vector,
            final int vect1VectorLen,
            final int vect2VectorLen,
            Object cb);

    /**
     * エンジンが使用してるすべてのリソースを開放します.
     */
    @Override
    public final void close() {
        // The flag is set only after the native call returns, so if the destructor throws,
        // finalize may still try again.
        nativeDestructor();
        mIsCalledNativeDestructor = true;
    }
    @Override
    protected final void finalize() {
        // A fallback for instances that were never closed; it runs only when the collector
        // finalizes the object.
        if (!mIsCalledNativeDestructor) {
            nativeDestructor();
        }
        try {
            // Any Throwable from the superclass finalizer is ignored so that finalization never
            // fails here.
            super.finalize();
        } catch (Throwable e) {
        }
    }

    /**
     * コールバックを明示的に終了する場合の処理です.
     */
    @Override
    public void stop() {
        // Stops native work first, then clears the queue, so results already posted are thrown
        // away instead of reaching callbacks.
        nativeStop();
        if (mEventHandler != null) {
            // A null token removes every pending message and callback on this handler; the
            // inherited base-class handler is not touched.
            mEventHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * EventHandlerの作成です.
     */
    @Override
    protected final EventHandler createEventHandler() {
        // Same Looper choice as the base version, but it builds this class's EventHandler so that
        // the subclass result codes are understood.
        EventHandler eventHandler = null;

        try {
            Looper looper;
            if ((looper = Looper.myLooper()) == null) {
                looper = Looper.getMainLooper();
            }

            if (looper != null) {
                eventHandler = new EventHandler(looper);
            }
        } catch (Exception e) {
        }
        return eventHandler;
    }

    /**
     * EventHandlerです.
     */
    protected class EventHandler extends FaceDetect.EventHandler {

        /**
         * Bound to an explicit Looper; the no-argument form of the base class is not offered here.
         */
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            // The cast relies on every message coming from postEventFromNative, which always puts
            // an AsyncObjPack in msg.obj.
            AsyncObjPack objpack = (AsyncObjPack) msg.obj;
            switch (msg.what) {
                // Result codes handled here are not gated by mStopFlg; only the base codes passed
                // to super are.
                case FACEDETECT_MAKEMDATACB:
                    // A null callback means the result is dropped; the payload is not examined.
                    if (objpack.cb != null) {
                        // Normalises per-face error codes in place before the listener sees them,
                        // so sync and async callers get the same values.
                        makeFacialConvErrorInfo((FacialMetadataResults) objpack.data);
                        FacialMetadataCallback cb = (FacialMetadataCallback) objpack.cb;
                        cb.onFacialMetadata((FacialMetadataResults) objpack.data);
                    }
                    return;
                case FACEDETECT_VERIFYCB:
                    if (objpack.cb != null) {
                        VerifyCallback cb = (VerifyCallback) objpack.cb;
                        cb.onVerifyResults((VerifyResults) objpack.data);
                    }
                    return;
                case FACEDETECT_CLUSTERINGCB:
                    if (objpack.cb != null) {
                        ClusteringCallback cb = (ClusteringCallback) objpack.cb;
                        cb.onClusteringResults((ClusteringResults) objpack.data);
                    }
                    return;
                default:
                    // Codes 0 and 1 (error and search) fall through to the base handler, which
                    // applies mStopFlg and uses the stored callbacks.
                    super.handleMessage(msg);
                    return;
            }
        }

    }

    /**
     * @param ref 参照インスタンス
     * @param what native側で設定されるメッセージ
     * @param argx native側で設定されるオプション1
     *             what==FACEDETECT_ERRORCBの時はエラーコードが入ります.
     * @param argy native側で設定されるオプション2
     * @param cb callbackターゲット参照
     * @param cbdata 設定データ参照
     */
    public static void postEventFromNative(
            Object ref,
            int what,
            int argx,
            int argy,
            Object cb,
            Object cbdata)
    {
        // Nothing can be delivered without a reference, so the event is logged and dropped.
        if (ref == null) {
            Log.e("[Photo Analyzer]", SUB_TAG + "postEvebtFromNative() : ref is NULL");
            return;
        }

        // Casts to FaceDetectPicture so that the private subclass handler is used, not the
        // inherited one.
        FaceDetectPicture facedetect = (FaceDetectPicture) ((WeakReference) ref).get();
        if (facedetect == null) {
            Log.w("[Photo Analyzer]", SUB_TAG + "postEventFromNaitve() : facedetect is null");
            return;
        }

        FaceDetect.AsyncObjPack objpack = new FaceDetect.AsyncObjPack();
        objpack.cb = cb;
        objpack.data = cbdata;

        // With no handler the event is dropped silently, for example when no Looper was found at
        // construction.
        if (facedetect.mEventHandler != null) {
            // what, argx and argy become the Message's what, arg1 and arg2, and the pack becomes
            // msg.obj for the handler to unwrap.
            Message m = facedetect.mEventHandler.obtainMessage(what, argx, argy, objpack);
            facedetect.mEventHandler.sendMessage(m);
        }
    }
}
