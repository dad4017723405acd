/*
 * Base class that binds Java to the native face engine and passes native events on to Java
 * callbacks on a Looper thread. The static block loads the two native libraries when the class is
 * first initialized. Native events enter through the static postEventFromNative, which resolves a
 * weak reference to the instance, wraps the callback target and payload in an AsyncObjPack and
 * posts a Message to that instance's EventHandler. That handler is made in the constructor on the
 * constructing thread's Looper, or the main Looper, so ErrorCallback and SearchFaceCallback run
 * there, and only after they have been set through their setters.
 */
package com.velnenor.android.hardware;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
* モデルに依存しない顔検出処理アクセスクラスです.
*/
public abstract class FaceDetect {
    /**
     * 正常終了 Normal end.
     */
    public static final int FACEDETECT_NO_ERROR = 0x00000000;
    /**
     * メモリ不足 Memory lack.
     */
    public static final int FACEDETECT_MEM_ERROR = 0x80000001;
    /**
     * パラメタエラー Argument error.
     */
    public static final int FACEDETECT_PARAM_ERROR = 0x00000002;
    /**
     * 原因不明のエラー Abnormal end by unknown error.
     */
    public static final int FACEDETECT_FAILED_ERROR = 0x80000003;

    /**
     * 今回使用している特徴量ベクトルのサイズです.
     */
    public static final int FEATURE_VECTOR_SIZE = 1060;

    /**
     * フェースの位置の幅パラメタのデフォルト値です.
     */
    public static final int DEFAULT_FACE_POSITION_WIDTH  = 0;
    /**
     * フェースの位置の高さパラメタのデフォルト値です.
     */
    public static final int DEFAULT_FACE_POSITION_HEIGHT = 0;
    /**
     * フェースの位置のX座標パラメタのデフォルト値です.
     */
    public static final int DEFAULT_FACE_POSITION_X      = 0;
    /**
     * フェースの位置のY座標パラメタのデフォルト値です.
     */
    public static final int DEFAULT_FACE_POSITION_Y      = 0;

    /**
     * 0度回転 0 Degree counterclockwise.
     */
    public static final int FACEDETECT_0DEGRREES   = 0;
    /**
     * 90度回転 90 Degrees counterclockwise.
     */
    public static final int FACEDETECT_90DEGRREES  = 1;
    /**
     * 180度回転 180 Degrees counterclockwise.
     */
    public static final int FACEDETECT_180DEGRREES = 2;
    /**
     * 270度回転 270 Degrees counterclockwise.
     */
    public static final int FACEDETECT_270DEGRREES = 3;

    /**
     * Prefix for log messages from postEventFromNative, placed after the shared "[Photo Analyzer]"
     * tag.
     */
    private final static String SUB_TAG = "[FaceDetect]: ";

    /**
     * Message.what codes used by postEventFromNative and read by EventHandler; FaceDetectPicture
     * uses 2 to 4, so subclass codes do not clash with these two.
     */
    private static final int FACEDETECT_ERRORCB = 0;
    private static final int FACEDETECT_SEARCHFACECB = 1;

    /**
     * Stays null if no Looper can be found or creating the handler throws; postEventFromNative
     * then drops every native event for this instance.
     */
    protected EventHandler mEventHandler = null;
    /**
     * When true, the base EventHandler drops every message it receives, both error and search
     * results.
     */
    protected boolean mStopFlg = false;

    /**
     * エラー通知コールバックのインターフェースです.
     */
    public interface ErrorCallback {
        /**
         * エラーが検出されたときに通知されます.
         * @param errorCode エラーコード
         * @param facedetect コールバックの引き金を引いたインスタンス
         */
        void onError(int errorCode, FaceDetect facedetect);
    }

    /**
     * オーバーラップ検索結果コールバックのインターフェースです.
     */
    public interface SearchFaceCallback {
        /**
         * 正常に顔の位置の検出できたときに通知されます.
         * 少なくとも、画像から顔らしき領域が見つかり、
         * 特徴ベクトルによるデータベースとの比較が終わったときに通知されます.
         * @param results 検索結果 SearchResults
         */
        void onSearchResults(SearchResults results);
    }

    /**
     * 顔の位置を表すデータオブジェクトです.
     */
    public static class Rect {
        /**
         * 検出された顔の位置の幅です.
         */
        public int width;
        /**
         * 検出された顔の位置の高さです.
         */
        public int height;
        /**
         * 検出された顔の位置のX座標です.
         */
        public int x;
        /**
         * 検出された顔の位置のY座標です.
         */
        public int y;

        /**
         * コンストラクタ.
         * @param inputX 顔の位置のX座標
         * @param inputY 顔の位置のY座標
         * @param inputWidth 顔の位置の幅
         * @param inputHeight 顔の位置の高さ
         */
        public Rect(int inputX, int inputY, int inputWidth, int inputHeight) {
            // Values are stored exactly as given; there is no check for negative width or height.
            this.x = inputX;
            this.y = inputY;
            this.width = inputWidth;
            this.height = inputHeight;
        }

        /**
         * データをセットします.
         * @param inputX 顔の位置のX座標
         * @param inputY 顔の位置のY座標
         * @param inputWidth 顔の位置の幅
         * @param inputHeight 顔の位置の高さ
         */
        public final void setData(int inputX, int inputY, int inputWidth, int inputHeight) {
            this.x = inputX;
            this.y = inputY;
            this.width = inputWidth;
            this.height = inputHeight;
        }

        /**
         * toStringメソッドです.
         */
        @Override
        public String toString() {
            // Puts each field on its own line after the class name, so x=10 gives a line "x=[10]".
            StringBuffer str = new StringBuffer();
            str.append("\n" + getClass().getName() + "\n");
            str.append("x=[" + x + "]\n");
            str.append("y=[" + y + "]\n");
            str.append("width=[" + width + "]\n");
            str.append("height=[" + height + "]\n");
            return str.toString();
        }

    }

    /**
     * 顔の検出数と顔の位置を表す構造体です.
     */
    public static class SearchResults {
        /**
         * 検出した顔の情報です.
         */
        public static class FaceData {
            /**
             * 顔の位置情報です.
             */
            public Rect position;
            /**
             * 笑顔の度合いを示します.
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

        /**
         * 特徴ベクトルの誤検出を考慮した顔位置を示すインデックスです.
         */
        public int indexOfSelectFace;
    }

    /**
     * 非同期通知のデータオブジェクトです.
     */
    public static class AsyncObjPack {
        /**
         * Target object passed from native code; only the FaceDetectPicture handler reads it,
         * while the base handler uses the stored callback fields instead.
         */
        Object cb;
        /**
         * Payload for the listener: a SearchResults for search events, or the FaceDetect instance
         * itself for error events.
         */
        Object data;
    }

    /**
     * EventHandlerクラスです.
     */
    protected class EventHandler extends Handler {

        /**
         * Binds to the calling thread's Looper through the default Handler constructor;
         * createEventHandler uses the Looper form instead.
         */
        public EventHandler() {
            super();
        }

        public EventHandler(Looper looper) {
            super(looper);
        }

        /**
         * 受信したメッセージの処理を行います.
         * @param msg 受信したメッセージ
         */
        @Override
        public void handleMessage(Message msg) {
            // Checked before the message is read, so a stopped instance never reaches either
            // callback.
            if (mStopFlg) {
                return;
            }
            // The cast assumes msg.obj was set by postEventFromNative, which always wraps its data
            // in an AsyncObjPack.
            AsyncObjPack objpack = (AsyncObjPack) msg.obj;
            switch (msg.what) {
                case FACEDETECT_ERRORCB:
                    if (mErrorCallback != null) {
                        // arg1 carries the native error code, taken from the argx argument of
                        // postEventFromNative.
                        mErrorCallback.onError(msg.arg1, (FaceDetect) objpack.data);
                    }
                    return;
                case FACEDETECT_SEARCHFACECB:
                    if (mSearchFaceCallback != null) {
                        // The data is cast to SearchResults with no type check, so native code
                        // must send that type with this code.
                        mSearchFaceCallback.onSearchResults((SearchResults) objpack.data);
                    }
                    return;
                // Unknown codes are dropped silently.
                default:
                    return;
            }
        }
    }

    /**
     * Read on the handler's thread when a message arrives, so a callback swapped after a message
     * was posted is the one that gets called.
     */
    protected SearchFaceCallback mSearchFaceCallback = null;
    protected ErrorCallback mErrorCallback = null;

    /**
     * Native entry points; the setters below pair each Java field assignment with the matching
     * native registration.
     */
    private native void nativeSetErrorCallback();
    protected native void nativeStop();
    protected final native void nativeDestructor();
    private native void nativeSetSearchFaceCallback();
    private native int nativeStart();
    private native void nativeSetSmileMode(boolean smileMode);

    /**
     * エラー通知コールバックを登録します.
     * このメソッドを呼び出したときのみエラーの場合のコールバックが通知されます.
     * エラーコールバックを受け取りたくなければ呼び出してはいけません.
     * @param cb コールバックインターフェース ErrorCallback
     */
    public void setErrorCallback(ErrorCallback cb) {
        // The field is set before native registration, so it is already in place for any error
        // message that arrives later; passing null still registers natively but turns Java
        // delivery off.
        this.mErrorCallback = cb;
        nativeSetErrorCallback();
    }

    /**
     * オーバーラップ検索結果コールバックを登録します.
     * このメソッドを呼び出したときのみオーバーラップ検索の結果が通知されます.
     * @param cb コールバックインターフェース SearchFaceCallback
     */
    public void setSearchFaceCallback(SearchFaceCallback cb) {
        this.mSearchFaceCallback = cb;
        // Like setErrorCallback, this also registers with the native side, and it does so even
        // when cb is null.
        nativeSetSearchFaceCallback();
    }

    /**
     * 笑顔検出のモードを切り替えます.
     * 結果はメンバ関数のfunctionを使ってcallbackで通知されます.
     * 事前に、コールバック関数を登録しなければ笑顔検出値は通知されません.
     * @param smileMode true:モードON false:モードOFF
     */
    public void setSmileMode(boolean smileMode) {
        // Only forwards the flag; smile scores reach Java only through a registered search
        // callback.
        nativeSetSmileMode(smileMode);
    }

    /**
     * 顔検出処理を開始します.
     * @return 結果
     */
    public int start() {
        // Returns the native int unchanged; results arrive later as messages through the handler.
        return nativeStart();
    }

    /**
     * stop()が通った場合のみ呼び出せるリリース処理です.
     */
    abstract void close();

    /**
     * 処理を停止する関数です.
     */
    public abstract void stop();

    /**
     *
     * @return EventHandlerを返します.
     */
    protected EventHandler createEventHandler() {
        // Returns null rather than throwing; callers must allow for a missing handler.
        EventHandler eventHandler = null;

        try {
            Looper looper;
            // Prefers the calling thread's Looper so callbacks run on the creating thread; a
            // thread without one falls back to the main Looper.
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
     * コンストラクタです.
     */
    public FaceDetect() {
        // createEventHandler can be overridden, so a subclass version runs here before the
        // subclass's own field initializers and constructor body.
        mEventHandler = createEventHandler();
    }

    static {
        // Runs once, when the class is first initialized; if either library cannot be loaded, the
        // class cannot be used.
        System.loadLibrary("faceengine");
        System.loadLibrary("faceanalyzer");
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
    public static void postEventFromNative(Object ref, int what, int argx, int argy, Object cb, Object cbdata) {
        // With a null reference there is no instance to deliver to, so the event is logged and
        // dropped.
        if (ref == null) {
            Log.e("[Photo Analyzer]", SUB_TAG + "postEvebtFromNative() : ref is NULL");
            return;
        }

        // The reference must be a WeakReference to a FaceDetect; get() returns null once the
        // instance has been collected, which the next check handles.
        FaceDetect facedetect = (FaceDetect) ((WeakReference) ref).get();
        if (facedetect == null) {
            Log.w("[Photo Analyzer]", SUB_TAG + "postEventFromNative() : facedetect = null");
            return;
        }

        AsyncObjPack objpack = new AsyncObjPack();
        objpack.cb = cb;
        objpack.data = cbdata;

        if (facedetect.mEventHandler != null) {
            // what, argx and argy map straight to the Message's what, arg1 and arg2, and the
            // AsyncObjPack becomes msg.obj.
            Message m = facedetect.mEventHandler.obtainMessage(what, argx, argy, objpack);
            facedetect.mEventHandler.sendMessage(m);
        }
    }
}
