package com.velnenor.photoanalyzer.service;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A face recognition request: a JPEG picture, its rotation and the rectangles of the faces to
 * name.
 */
public class FaceRecognitionParam implements Parcelable {

    /** uuid of the request, the id its cancel and its result carry */
    public String mRequestUuid;

    /** JPEG binary of the picture */
    public byte[] mJpgbinary;

    /** rotation of the picture in degrees */
    public int mAngle;

    /** the face rectangles in the picture */
    public ArrayList<RectParams> mRectList = new ArrayList<RectParams>();

    /**
     * One face rectangle of the request.
     */
    public static class RectParams {
        /** uuid of the face, the id its FaceInfo carries */
        public String mFaceUuid;

        /** rectangle of the face in the picture */
        public Rect mFaceRect;
    }

    public FaceRecognitionParam() {
    }

    private FaceRecognitionParam(Parcel in) {
        mRequestUuid = in.readString();
        mJpgbinary = in.createByteArray();
        mAngle = in.readInt();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            RectParams rect = new RectParams();
            rect.mFaceUuid = in.readString();
            rect.mFaceRect = in.readTypedObject(Rect.CREATOR);
            mRectList.add(rect);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRequestUuid);
        dest.writeByteArray(mJpgbinary);
        dest.writeInt(mAngle);
        dest.writeInt(mRectList.size());
        for (RectParams rect : mRectList) {
            dest.writeString(rect.mFaceUuid);
            dest.writeTypedObject(rect.mFaceRect, flags);
        }
    }

    public static final Parcelable.Creator<FaceRecognitionParam> CREATOR =
            new Parcelable.Creator<FaceRecognitionParam>() {
        @Override
        public FaceRecognitionParam createFromParcel(Parcel in) {
            return new FaceRecognitionParam(in);
        }

        @Override
        public FaceRecognitionParam[] newArray(int size) {
            return new FaceRecognitionParam[size];
        }
    };
}
