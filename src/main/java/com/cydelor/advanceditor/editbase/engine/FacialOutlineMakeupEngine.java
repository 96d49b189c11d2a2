package com.cydelor.advanceditor.editbase.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.mediabridgelib.MediaBridgeSDK;

import java.util.List;

/**
 * Makeup over a face given by hand (the face model's points) or found by the face detector: each
 * element is drawn into its place on the face rectangle, faded by strength times its alpha. A
 * colour table (first or last LUT) maps every pixel of the picture.
 */
public class FacialOutlineMakeupEngine implements MakeUpEngine {
    private Bitmap original;
    private Bitmap result;
    private Canvas canvas;
    private Rect face;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    @Override
    public void init(Context context, Bitmap bitmap, boolean copy) {
        original = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(result);
    }

    @Override
    public void setFace(Context context, FaceInfo faceInfo) {
        face = faceInfo != null ? faceInfo.face : null;
    }

    @Override
    public int detectFace(Context context, int[] faceRect, int maxFaces) {
        if (original == null) {
            return 0;
        }
        List<Rect> faces = MediaBridgeSDK.detectFaces(original);
        if (faces == null || faces.isEmpty()) {
            return face != null ? 1 : 0;
        }
        face = faces.get(0);
        if (faceRect != null && faceRect.length >= 4) {
            faceRect[0] = face.left;
            faceRect[1] = face.top;
            faceRect[2] = face.right;
            faceRect[3] = face.bottom;
        }
        return Math.min(faces.size(), Math.max(1, maxFaces));
    }

    @Override
    public void setFaceCount(Context context, int count) {
    }

    @Override
    public boolean isAvailable() {
        return result != null && !result.isRecycled();
    }

    @Override
    public void getOriBmp(Bitmap bitmap) {
        copyInto(original, bitmap);
    }

    @Override
    public void getDstBmp(Bitmap bitmap) {
        copyInto(result, bitmap);
    }

    /** A new makeup starts from the untouched picture, mapped through the first colour table. */
    @Override
    public void setFirstLut(Context context, Bitmap lut) {
        if (isAvailable()) {
            canvas.drawBitmap(original, 0, 0, null);
            lookup(result, lut);
        }
    }

    @Override
    public void setLastLut(Bitmap lut) {
        if (isAvailable()) {
            lookup(result, lut);
        }
    }

    @Override
    public void applyLastLut(Bitmap bitmap, Bitmap lut) {
        setLastLut(lut);
        copyInto(result, bitmap);
    }

    @Override
    public void drawFaceEle(Bitmap element, FaceEle faceEle) {
        if (element == null || face == null || !isAvailable()) {
            return;
        }
        RectF place = new RectF(face.left + face.width() * faceEle.left, face.top + face.height() * faceEle.top,
                face.left + face.width() * faceEle.right, face.top + face.height() * faceEle.bottom);
        paint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, faceEle.strength * faceEle.alpha))));
        canvas.drawBitmap(element, null, place, paint);
    }

    @Override
    public void drawLastFaceEle(Bitmap element, FaceEle faceEle, Bitmap out) {
        drawFaceEle(element, faceEle);
        copyInto(result, out);
    }

    @Override
    public void release() {
        original = null;
        result = null;
        canvas = null;
    }

    /**
     * Maps each pixel through a colour table of n tiles of n x n laid in rows (512 x 512: 8 x 8
     * tiles of 64 x 64): blue picks the tile, red and green the place in it.
     */
    private static void lookup(Bitmap bitmap, Bitmap lut) {
        if (lut == null || lut.isRecycled()) {
            return;
        }
        int lw = lut.getWidth(), n = (int) Math.round(Math.cbrt((double) lw * lut.getHeight())), perRow = lw / n;
        int[] table = new int[lw * lut.getHeight()];
        lut.getPixels(table, 0, lw, 0, 0, lw, lut.getHeight());
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int r = Color.red(px[i]) * (n - 1) / 255, g = Color.green(px[i]) * (n - 1) / 255, b = Color.blue(px[i]) * (n - 1) / 255;
            px[i] = (px[i] & 0xFF000000) | (table[(b / perRow * n + g) * lw + b % perRow * n + r] & 0xFFFFFF);
        }
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
    }

    private static void copyInto(Bitmap from, Bitmap to) {
        if (from == null || to == null || from.isRecycled() || !to.isMutable()) {
            return;
        }
        new Canvas(to).drawBitmap(from, null, new Rect(0, 0, to.getWidth(), to.getHeight()), null);
    }
}
