/*
 * Runs face recognition for one request as a step-by-step state machine. start() picks a path,
 * each doNext() performs one step and returns the resulting status, and getFaceInfoLists()
 * afterwards turns the detected faces into results keyed by the request's face UUIDs. Detection
 * decodes the request JPEG downsampled against a 640 pixel limit, builds one input per valid
 * rectangle and keeps the widest error-free face from each. Recognition then matches each face
 * against the registered face data from the database and records its best cluster and score.
 * mDetectedFaces, mClusterIdMaxSimilarityScores and mFaceRecognitionParams carry state between
 * these steps, and the face-detect engine started in the constructor is stopped in finalize().
 */
package com.velnenor.photoanalyzer.sequence;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.velnenor.android.hardware.FaceDetect;
import com.velnenor.android.hardware.FaceDetectPicture;
import com.velnenor.android.hardware.FaceDetectPictureFacade;
import com.velnenor.photoanalyzer.analysis.FaceAnalysis;
import com.velnenor.photoanalyzer.database.FaceDbAccessor;
import com.velnenor.photoanalyzer.service.FaceRecognitionParam;
import com.velnenor.photoanalyzer.service.FaceRecognitionResult;
import com.velnenor.photoanalyzer.util.Constants;
import com.velnenor.photoanalyzer.util.FaceDetectParamBaseBuilder;
import com.velnenor.photoanalyzer.util.ImageUtil;
import com.velnenor.photoanalyzer.util.ThreadSafeSparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A state machine driven by doNext(). start(param) leads to DETECT_FACE, then RECOGNIZE_FACE, then
 * END_STATE. start(null) leads to PREPARE, then END_STATE.
 */
public class FaceDetectionSequence extends Sequence {

    /** デバッグ */
    private static final boolean DEBUG = false;

    /** Log Tag */
    private static final String TAG = "[Photo Analyzer][FaceDetectionSequence]";

    /** 初期化状態 */
    private static final int INITIAL_STATE = 1;

    /** 準備処理状態 */
    private static final int PREPARE = 2;

    /** Face検出状態 */
    private static final int DETECT_FACE = 3;

    /** Face認識状態 */
    private static final int RECOGNIZE_FACE = 4;

    /** 終了状態 */
    private static final int END_STATE = 5;

    /** FaceDetect 読み込むJpeg画像の制限サイズ */
    private static final int FACE_DETECTION_MAX_SIZE = 640;

    /** 次に実行するモード */
    private int mNextMode = INITIAL_STATE;

    /** 処理状態 */
    private int mStatus = Status.INTERMEDIATE;

    /** 顔検出 */
    private FaceDetectPicture mFaceDetect = null;

    /** Face認識要求パラメータ */
    private FaceRecognitionParam mFaceRecognitionParams = null;

    /** 検出され登録画像と属性を持ったFace情報 */
    private ArrayList<FaceDetectPicture.FacialMetadataResults.FaceData> mDetectedFaces = new ArrayList<FaceDetectPicture.FacialMetadataResults.FaceData>();

    /** 登録済Face画像データリスト */
    private ThreadSafeSparseArray mVerifyDataSparseArray = null;

    /** クラスタ番号毎の最大類似度スコア */
    private SparseIntArray mClusterIdMaxSimilarityScores = new SparseIntArray();

    /** Face解析 */
    private FaceAnalysis mFaceAnalysis = null;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public FaceDetectionSequence(Context context) {
        super(context);
        try {
            // If the engine fails to start, mFaceAnalysis stays null and the initialisation error
            // stays set, so any later start() with a request returns ERROR.
            createFaceDetect();
            mFaceAnalysis = new FaceAnalysis(getContext(), mFaceDetect);
        } catch (FaceDetectException e) {
            setError(Error.INTERNAL_FAILED_LIBRARY_INITIALIZE);
            Log.e("[Photo Analyzer]", this.getClass().getSimpleName()
                    + ": " + "createFaceDetect() throws a exception: " + e.getMessage());
        }
    }

    @Override
    public int doNext() {
            // Trace of a request: start(param) returns INTERMEDIATE, then doNext() runs detection
            // (INTERMEDIATE), recognition (status still INTERMEDIATE, left by detectFace) and
            // finally END_STATE, which returns COMPLETE.
            switch (mNextMode) {
                case INITIAL_STATE:
                    // Until start() changes mNextMode, every call returns NOT_START and the state
                    // never advances.
                    mStatus = Status.NOT_START;
                    break;
    
                // PREPARE only loads the registered face data. prepare() sets mStatus to COMPLETE,
                // and the next call ends.
                case PREPARE:
                    prepare();
                    mNextMode = END_STATE;
                    break;
    
                // mNextMode is chosen inside detectFace(). It becomes END_STATE or RECOGNIZE_FACE,
                // or stays DETECT_FACE with status ERROR on an empty JPEG.
                case DETECT_FACE:
                    detectFace();
                    break;
    
                case RECOGNIZE_FACE:
                    recognizeFace();
                    // Recognition does not change mStatus itself, so the caller needs one more
                    // doNext() to reach COMPLETE.
                    mNextMode = END_STATE;
                    break;
    
                case END_STATE:
                    // END_STATE keeps returning COMPLETE on repeated calls until the next start().
                    mStatus = Status.COMPLETE;
                    break;
    
                default:
                    setError(Error.INTERNAL_INCORRECT_MODE);
                    mStatus = Status.ERROR;
                    break;
            }
            return mStatus;
        }

    @Override
    public int end() {
        return mStatus;
    }

    public void release() {
        // The registered-data array is cleared but the field stays non-null, so a later
        // recognizeFace() uses it as it is instead of reloading it from the database.
        if (mVerifyDataSparseArray != null) {
            mVerifyDataSparseArray.clear();
        }
        mNextMode = END_STATE;
        mStatus = Status.COMPLETE;
    }

    @Override
    public int start() {
        // Starting without a request parameter always fails; callers must use
        // start(RequestParameter).
        mStatus = Status.ERROR;
        return mStatus;
    }

    @Override
    public int start(RequestParameter requestParameter) {
        // Without a face analysis the constructor's error 108 stays and a request fails.
        if (mFaceAnalysis == null && requestParameter != null) {
            return Status.ERROR;
        }
        // The error is reset to NO_ERROR on every start. A null request takes the PREPARE path,
        // which detects nothing.
        setError(Error.NO_ERROR);
        if (requestParameter != null) {
            // The request is kept until getFaceInfoLists() clears it, and detectFace() reads it on
            // the next step.
            mFaceRecognitionParams = requestParameter.mParamJpegBinaryInfo;
            mNextMode = DETECT_FACE;
        } else {
            // 承認時や辞書更新時にはFace検出を行わずスキップ
            mNextMode = PREPARE;
        }
        return Status.INTERMEDIATE;
    }

    /**
     * Face情報のリストを取得する。
     * @return Face情報のリスト
     */
    public ArrayList<FaceRecognitionResult.FaceInfo> getFaceInfoLists() {
        ArrayList<FaceRecognitionResult.FaceInfo> list = new ArrayList<FaceRecognitionResult.FaceInfo>();
        ContentResolver resolver = getContext().getContentResolver();

        // クラスタ番号に対応する人物名を取得
        SparseArray<String> nameList =
                FaceDbAccessor.getFaceNameArray(resolver, getClusteringIdList(
                        mDetectedFaces));
        
        // Tracks which clusters have already had their name given out, so only one face per
        // cluster is named.
        SparseBooleanArray isRegisteredName = new SparseBooleanArray();
        for (FaceDetectPicture.FacialMetadataResults.FaceData facedata : mDetectedFaces) {
            FaceDataEx faceDataEx = (FaceDataEx) facedata;
            // A face is named only when its score equals the highest recorded score of its
            // cluster, and only the first such face in list order; for example two faces in
            // cluster 7 both scoring the maximum 40 give the first the name and the second null.
            int maxSimilarityScore = mClusterIdMaxSimilarityScores.get(faceDataEx.clusteringId,
                    Constants.SIMILARITY_SCORE_MIN);
            boolean isRegistered = isRegisteredName.get(faceDataEx.clusteringId, false);
            if (maxSimilarityScore == faceDataEx.similarityScore) {
                // クラスタ番号に対応する人物名を設定する
                if (!isRegistered) {
                    faceDataEx.faceInfo.mName = nameList.get(faceDataEx.clusteringId);
                    list.add(faceDataEx.faceInfo);
                    isRegisteredName.put(faceDataEx.clusteringId, true);
                } else {
                    faceDataEx.faceInfo.mName = null;
                    list.add(faceDataEx.faceInfo);                    
                }
            } else {
                faceDataEx.faceInfo.mName = null;
                list.add(faceDataEx.faceInfo);
            }
        }
        ArrayList<FaceRecognitionResult.FaceInfo> resultList = new ArrayList<FaceRecognitionResult.FaceInfo>();
        // Results follow the order of the request's rectangles, and any UUID with no detected face
        // gets a new FaceInfo carrying error code 2.
        if (mFaceRecognitionParams != null && mFaceRecognitionParams.mRectList != null) {
            for (FaceRecognitionParam.RectParams param : mFaceRecognitionParams.mRectList) {
                FaceRecognitionResult.FaceInfo info = getFaceInfo(list, param.mFaceUuid);
                if (info == null) {
                    info = new FaceRecognitionResult.FaceInfo();
                    info.mFaceUuid = param.mFaceUuid;
                    info.mErrorCode = 2;
                }
                resultList.add(info);
            }
        }
        // Clearing the request means a second call without a new start() returns an empty list.
        mFaceRecognitionParams = null;
        return resultList;
    }

    /**
     * Face情報のリストからクラスタ番号のリストを取得する。
     * @param newFacedataList Face情報のリスト
     * @return クラスタ番号のリスト
     */
    private List<Integer> getClusteringIdList(
            ArrayList<FaceDetectPicture.FacialMetadataResults.FaceData> newFacedataList) {
        List<Integer> list = new ArrayList<Integer>();
        for (FaceDetectPicture.FacialMetadataResults.FaceData facedata : newFacedataList) {
            int clusteringId = ((FaceDataEx) facedata).clusteringId;
            // Faces with an invalid cluster id are left out, so they are not used in the name
            // lookup.
            if (clusteringId != Constants.INVALID_CLUSTERING_ID) {
                list.add(clusteringId);
            }
        }
        return list;
    }


    @Override
    protected void finalize() {
        try {
            if (mFaceDetect != null) {
                // The engine started in createFaceDetect() is stopped here, and any throwable from
                // stopping or from the superclass is only logged.
                mFaceDetect.stop();
            }
            super.finalize();
        } catch (Throwable e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * FaceDetectPictureを生成する。
     * @throws FaceDetectException 顔検出サービスの異常発生
     */
    private void createFaceDetect() throws FaceDetectException {
        if (mFaceDetect == null) {
            FaceDetectPicture faceDetect = new FaceDetectPicture();
            // Any nonzero return from start() counts as failure, and mFaceDetect stays null.
            int retValue = faceDetect.start();
            if (retValue != 0) {
                throw new FaceDetectException(FaceDetectException.FAILED_INITIALIZE);
            }
            mFaceDetect = faceDetect;
        }
    }

    /**
     * uuidのFaceInfoを取得する。
     * @param list FaceInfoリスト
     * @param uuid UUID
     * @return FaceInfo
     */
    private FaceRecognitionResult.FaceInfo getFaceInfo(ArrayList<FaceRecognitionResult.FaceInfo> list, String uuid) {
        FaceRecognitionResult.FaceInfo info = null;
        for (FaceRecognitionResult.FaceInfo item : list) {
            // Takes the first face whose UUID matches and changes it in place: an unnamed face
            // gets error 3 if it has a face rectangle and 2 if not, while a named face keeps its
            // error code.
            if (item.mFaceUuid.equals(uuid)) {
                info = item;
                if (info.mName == null || info.mName.length() == 0) {
                    if (info.mFaceRect == null) {
                        info.mErrorCode = 2;
                    } else {
                        info.mErrorCode = 3;
                    }
                }
                break;
            }
        }
        return info;
    }

    /**
     * 準備処理を行う。
     */
    private void prepare() {
        // DBから登録済Face画像データリストを取得する。
        mVerifyDataSparseArray = buildVerifyDataList();
        mStatus = Status.COMPLETE;
    }

    /**
     * Face認識を行う。
     */
    private void recognizeFace() {
        // A request started before any prepare loads the registered data here.
        if (mVerifyDataSparseArray == null) {
            // A request started without a prior PREPARE loads the registered data here the first
            // time it is needed.
            mVerifyDataSparseArray = buildVerifyDataList();
        }
        for (FaceDetectPicture.FacialMetadataResults.FaceData item : mDetectedFaces) {
            ArrayList<FaceDetectPicture.VerifyData> srcDataList = new ArrayList<FaceDetectPicture.VerifyData>();
            // Each face is compared on its own as a one-element list to get its original cluster
            // id.
            FaceDetectPicture.VerifyData srcData = new FaceDetectPicture.VerifyData();
            srcData.featureVector = item.featureVectore;
            srcData.yaw = item.yaw;
            srcDataList.add(srcData);
            
            ((FaceDataEx) item).originalClusteringId = mFaceAnalysis.getOriginalClusterId(srcDataList,
                    mVerifyDataSparseArray);
        }
        // Cluster scores are computed only after every face has its original cluster id.
        adjustClustering();
    }

    /**
     * 情報が追加・削除されたため、クラスタを統合する。
     */
    private void adjustClustering() {
        // One VerifyData object is reused for every face, and its fields are overwritten on each
        // pass.
        FaceDetectPicture.VerifyData srcData = new FaceDetectPicture.VerifyData();
        for (FaceDetectPicture.FacialMetadataResults.FaceData faceData : mDetectedFaces) {
            if (faceData instanceof FaceDataEx) {
                ArrayList<FaceDetectPicture.VerifyData> cmpVerifyDataList = 
                        mVerifyDataSparseArray.get(((FaceDataEx) faceData).originalClusteringId);
                // A face whose original cluster has no registered data keeps the invalid cluster
                // id and the minimum score.
                if (cmpVerifyDataList != null) {
                    srcData.featureVector = faceData.featureVectore;
                    srcData.yaw = faceData.yaw;
                    SparseIntArray clusterIdSimilarityScores = mFaceAnalysis.getClusterIdScores(
                            srcData, cmpVerifyDataList);
                    // The array is ordered by cluster id, so the best cluster is the index
                    // holding the largest score (the later one on a tie), not the last index.
                    int best = 0;
                    // Example: scores {3: 20, 5: 35, 9: 35} make best 2, so cluster 9 with score
                    // 35 is chosen.
                    for (int i = 1; i < clusterIdSimilarityScores.size(); i++) {
                        if (clusterIdSimilarityScores.valueAt(i)
                                >= clusterIdSimilarityScores.valueAt(best)) {
                            best = i;
                        }
                    }
                    int clusterId = clusterIdSimilarityScores.keyAt(best);
                    int similarityScore = clusterIdSimilarityScores.get(clusterId);
                    ((FaceDataEx) faceData).clusteringId = clusterId;

                    ((FaceDataEx) faceData).similarityScore = similarityScore;
                    
                    int maxSimilarityScore = mClusterIdMaxSimilarityScores.get(clusterId, 
                            Constants.SIMILARITY_SCORE_MIN);
                    
                    // クラスタに対する類似度スコアの最小値は、15
                    if (maxSimilarityScore 
                            < Constants.SIMILARITY_SCORE_MIN_VALID) {
                        // Raising the threshold to SIMILARITY_SCORE_MIN_VALID means a score is
                        // recorded only if it beats both that floor and the previous maximum for
                        // the cluster.
                        maxSimilarityScore = Constants.SIMILARITY_SCORE_MIN_VALID;
                    }
                    
                    if (similarityScore > maxSimilarityScore) {
                        mClusterIdMaxSimilarityScores.put(clusterId, similarityScore);
                    }
                }
            }
        }
    }

    /**
     * 登録済Face画像データリストを生成する。
     * @return 登録済Face画像データリスト
     */
    private ThreadSafeSparseArray buildVerifyDataList() {
        return FaceDbAccessor.getVerifyDataSparseArray(
                getContext().getContentResolver(),
                null);
    }

    /**
     * 顔検出を行う。
     */
    private void detectFace() {
        // Faces and per-cluster maxima from any earlier request are cleared before detecting
        // again.
        mDetectedFaces.clear();
        mClusterIdMaxSimilarityScores.clear();
        
        // A request whose JPEG info is null completes at once with no faces.
        if (mFaceRecognitionParams == null) {
            mNextMode = END_STATE;
            mStatus = Status.COMPLETE;
        } else if (mFaceRecognitionParams.mJpgbinary == null
                || mFaceRecognitionParams.mJpgbinary.length == 0) {
            // An empty JPEG gives status ERROR while mNextMode stays DETECT_FACE, so another
            // doNext() would run detection again.
            setError(Error.INVALID_PARAMS);
            mStatus = Status.ERROR;
        } else {
            ArrayList<FaceDetectParamBaseBuilder> infoList = buildFaceDetectParamBaseBuilder(mFaceRecognitionParams);
            for (FaceDetectParamBaseBuilder builder : infoList) {
                FaceDetectPictureFacade.InputRgbBinaryInfo info = builder.getInputRgbBinaryInfo();
                // Builders that produced no RGB data are skipped, so those UUIDs later get error
                // code 2.
                if (info != null && info.data != null) {
                    FaceDetectPicture.FacialMetadataResults results = mFaceAnalysis.detectFace(info);
                    if (results != null) {
                        FaceDataEx facedataEx = buildFaceDataEx(results, builder);
                        if (facedataEx != null) {
                            mDetectedFaces.add(facedataEx);
                        }
                    }
                }
            }
            // Recognition follows even when no face was found, and it then has nothing to match.
            mNextMode = RECOGNIZE_FACE;
            mStatus = Status.INTERMEDIATE;
        }
    }

    /**
     * FaceDetect.RectからRectを生成する。
     * @param position Face領域座標
     * @return Face領域のRect
     */
    private Rect getGraphicsRect(FaceDetect.Rect position) {
        // Converts width and height to edges, e.g. x=10, y=20, width=30, height=40 gives Rect(10,
        // 20, 40, 60).
        int left = position.x;
        int top = position.y;
        int right = (left + position.width);
        int bottom = (top + position.height);
        return new Rect(left, top, right, bottom);
    }

    /**
     * FaceDetectParamBaseBuilderのリストを生成する。
     * @param param 認識パラメータ
     * @return FaceDetectParamBaseBuilderのリスト
     */
    private ArrayList<FaceDetectParamBaseBuilder> buildFaceDetectParamBaseBuilder(
            FaceRecognitionParam param) {
        ArrayList<FaceDetectParamBaseBuilder> list = new ArrayList<FaceDetectParamBaseBuilder>();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this decode only fills outWidth and outHeight, which
        // computeSampleSize uses with the 640 limit.
        BitmapFactory.decodeByteArray(param.mJpgbinary, 0, param.mJpgbinary.length, options);
        int sampleSize = ImageUtil.computeSampleSize(
                options.outWidth,
                options.outHeight,
                FACE_DETECTION_MAX_SIZE);
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // The second decode produces the downsampled pixels that every rectangle is cropped from.
        Bitmap bitmap = BitmapFactory.decodeByteArray(param.mJpgbinary, 0, param.mJpgbinary.length,
                options);
        // If the JPEG cannot be decoded, the list stays empty and no face is detected.
        if (bitmap != null) {
            for (FaceRecognitionParam.RectParams rectParams : param.mRectList) {
                if (isValidRectangle(rectParams.mFaceRect)) {
                    FaceDetectParamBaseBuilder builder =
                            new FaceDetectParamBaseBuilder(rectParams, param.mAngle, bitmap,
                                    sampleSize);
                     // The RGB input is built at once because the shared bitmap is recycled after
                     // the loop.
                     builder.buildRgbBinaryInfo();
                    list.add(builder);
                }
            }
            bitmap.recycle();
        }
        return list;
    }

    /**
     * 有効な矩形かどうかを判定する。
     * @param faceRect 判定する矩形
     * @return true, 有効な矩形
     */
    private boolean isValidRectangle(Rect faceRect) {
        if (faceRect != null) {
            // Only the signs of the edges are tested, so for example (0, 0, 1, 1) is accepted.
            if (faceRect.left >= 0
                    && faceRect.top >= 0
                    && faceRect.right > 0
                    && faceRect.bottom > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Face解析結果からFace情報を生成する。
     * @param results Face解析結果
     * @param builder RGB画像特徴ベクターの生成情報を有するビルダー
     * @return Face情報
     */
    private FaceDataEx buildFaceDataEx(FaceDetectPicture.FacialMetadataResults results,
            FaceDetectParamBaseBuilder builder) {
        FaceDetectPicture.FacialMetadataResults.FaceData faceData = null;
        if (results.faceData != null) {
            // faceNum, not the array length, decides how many entries are looked at.
            if (results.faceNum == 1) {
                faceData = results.faceData[0];
            } else if (results.faceNum > 1) {
                // 最も幅の大きいFaceを選択する
                faceData = results.faceData[0];
                for (int i = 1; i < results.faceNum; i++) {
                    // Strict comparison keeps the earliest face when widths tie.
                    if (results.faceData[i].position.width > faceData.position.width) {
                        faceData = results.faceData[i];
                    }
                }
            }
            if (faceData != null) {
                // A face with a nonzero errorInformation is dropped, so its UUID later gets error
                // code 2.
                if (faceData.errorInformation == 0) {
                    // ここではclusteringId、similarityScore、errorCodeは設定しない
                    FaceDataEx item = new FaceDataEx();
                    FaceRecognitionResult.FaceInfo faceInfo = new FaceRecognitionResult.FaceInfo();
                    item.faceInfo = faceInfo;
                    item.featureVectore = faceData.featureVectore;
                    item.yaw = faceData.yaw;
                    // The position is mapped back to the full-size image before the result
                    // rectangle is derived from it.
                    item.position = builder.getOriginalRect(faceData.position);
                    item.faceInfo.mFaceUuid = builder.getFaceUuid();
                    faceInfo.mFaceRect = getGraphicsRect(item.position);
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Face情報
     */
    public static class FaceDataEx extends FaceDetectPicture.FacialMetadataResults.FaceData {

        /** Face認識結果情報 */
        public FaceRecognitionResult.FaceInfo faceInfo = null;

        /** 検索前のオリジナルのクラスタ番号 */
        public int originalClusteringId = 0;

        /** クラスタ番号 */
        public int clusteringId = Constants.INVALID_CLUSTERING_ID;

        /** 類似度スコア */
        public int similarityScore = Constants.SIMILARITY_SCORE_MIN;

        @Override
        public String toString() {
            StringBuffer str = new StringBuffer();
            str.append("\n" + getClass().getName());
            str.append(" originalClusteringId=" + originalClusteringId);
            str.append(" clusteringId=" + clusteringId);
            str.append(" similarityScore=" + similarityScore);
            str.append(" errorInformation=" + errorInformation);
            str.append(" smileScore=" + smileScore);
            str.append(" yaw=" + yaw);
            str.append(" featureVectore=" + featureVectore.length);
            str.append(" position=" + position.toString());
            return str.toString();
        }


    }

}
