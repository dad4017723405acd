package com.velnenor.photoanalyzer.service;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The result of a face recognition request: a FaceInfo per requested rectangle.
 */
public class FaceRecognitionResult implements Parcelable {

    /** uuid of the request */
    public String mRequestUuid;

    /** the faces of the request, never null */
    public final ArrayList<FaceInfo> mFaceInfoList = new ArrayList<FaceInfo>();

    /**
     * The outcome for one requested rectangle.
     */
    public static class FaceInfo implements Parcelable {
        /** uuid of the requested face */
        public String mFaceUuid;

        /** name of the person, or null */
        public String mName;

        /** rectangle of the face found, or null */
        public Rect mFaceRect;

        /**
         * 1 success, 2 no face, 3 a face without a name, 4 cancelled, 5 and 6 failures. The code
         * sets only the failures, so it starts at success.
         */
        public int mErrorCode = 1;

        public FaceInfo() {
        }

        private FaceInfo(Parcel in) {
            mFaceUuid = in.readString();
            mName = in.readString();
            mFaceRect = in.readTypedObject(Rect.CREATOR);
            mErrorCode = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mFaceUuid);
            dest.writeString(mName);
            dest.writeTypedObject(mFaceRect, flags);
            dest.writeInt(mErrorCode);
        }

        public static final Parcelable.Creator<FaceInfo> CREATOR =
                new Parcelable.Creator<FaceInfo>() {
            @Override
            public FaceInfo createFromParcel(Parcel in) {
                return new FaceInfo(in);
            }

            @Override
            public FaceInfo[] newArray(int size) {
                return new FaceInfo[size];
            }
        };
    }

    public FaceRecognitionResult() {
    }

    private FaceRecognitionResult(Parcel in) {
        mRequestUuid = in.readString();
        in.readTypedList(mFaceInfoList, FaceInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRequestUuid);
        dest.writeTypedList(mFaceInfoList);
    }

    public static final Parcelable.Creator<FaceRecognitionResult> CREATOR =
            new Parcelable.Creator<FaceRecognitionResult>() {
        @Override
        public FaceRecognitionResult createFromParcel(Parcel in) {
            return new FaceRecognitionResult(in);
        }

        @Override
        public FaceRecognitionResult[] newArray(int size) {
            return new FaceRecognitionResult[size];
        }
    };
}
