/*
 * Holds four rectangles for one face. fromFaceRect derives the eyes and mouth from the face
 * rectangle alone, using fixed fractions in integer arithmetic. Writing and reading the parcel use
 * the same order (face, eye1, eye2, mouth), and the two must stay in step.
 */
package com.cydelor.beautyedit.bean;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/** Where a face and its eyes and mouth are in a picture, in picture pixels. */
public class FaceInfo implements Parcelable {
    public Rect face;
    public Rect eye1;
    public Rect eye2;
    public Rect mouth;

    /**
     * All four rectangles start out null.
     */
    public FaceInfo() {
    }

    public FaceInfo(Rect face, Rect eye1, Rect eye2, Rect mouth) {
        this.face = face;
        this.eye1 = eye1;
        this.eye2 = eye2;
        this.mouth = mouth;
    }

    /** Eyes and mouth placed at the usual proportions of a face rectangle. */
    public static FaceInfo fromFaceRect(Rect face) {
        // Worked example: face (100,200,300,400) gives w = h = 200, eyes 40 by 20 centred at y
        // 280, so eye1 is (140,270,180,290), eye2 is (220,270,260,290) and the mouth is
        // (160,338,240,362). Multiplying before dividing keeps the fractions exact where possible,
        // but a face under 5 px wide gives zero-width eyes.
        int w = face.width();
        int h = face.height();
        int eyeW = w / 5;
        int eyeH = h / 10;
        int eyeY = face.top + h * 2 / 5;
        Rect eye1 = new Rect(face.left + w * 3 / 10 - eyeW / 2, eyeY - eyeH / 2,
                face.left + w * 3 / 10 + eyeW / 2, eyeY + eyeH / 2);
        Rect eye2 = new Rect(face.left + w * 7 / 10 - eyeW / 2, eyeY - eyeH / 2,
                face.left + w * 7 / 10 + eyeW / 2, eyeY + eyeH / 2);
        int mouthY = face.top + h * 3 / 4;
        Rect mouth = new Rect(face.left + w * 3 / 10, mouthY - h / 16, face.left + w * 7 / 10,
                mouthY + h / 16);
        return new FaceInfo(face, eye1, eye2, mouth);
    }

    protected FaceInfo(Parcel in) {
        face = in.readParcelable(Rect.class.getClassLoader());
        eye1 = in.readParcelable(Rect.class.getClassLoader());
        eye2 = in.readParcelable(Rect.class.getClassLoader());
        mouth = in.readParcelable(Rect.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records null fields, and readParcelable returns them as null, so a
        // partly filled FaceInfo survives the round trip.
        dest.writeParcelable(face, flags);
        dest.writeParcelable(eye1, flags);
        dest.writeParcelable(eye2, flags);
        dest.writeParcelable(mouth, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FaceInfo> CREATOR = new Creator<FaceInfo>() {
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
