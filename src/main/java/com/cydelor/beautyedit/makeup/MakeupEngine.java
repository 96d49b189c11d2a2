package com.cydelor.beautyedit.makeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cydelor.advanceditor.editbase.engine.FacialOutlineMakeupEngine;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.mediabridgelib.MediaBridgeSDK;
import com.cydelor.mediabridgelib.bean.Filter;

import org.json.JSONObject;

import java.util.List;

/**
 * Applies a makeup template to a picture: the template's colour (config.json "color", else one
 * derived from its folder) is laid over the lips of each face at the chosen strength.
 */
public class MakeupEngine {
    public int imageWidth;
    public int imageHeight;
    private final Context context;
    private Bitmap bitmap;
    private Class<?> mode;
    private FaceInfo faceInfo;

    public MakeupEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Takes the picture and whether faces come from the detector or from placed points. */
    public void setBitmap(Bitmap bitmap, Class<?> mode) {
        this.bitmap = bitmap;
        this.mode = mode;
        if (bitmap != null) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }
    }

    /** Finds the faces; with placed points the face is the one set, else the detector's. */
    public int detectFaces(int maxFaces) {
        if (bitmap == null) {
            return 0;
        }
        if (mode == FacialOutlineMakeupEngine.class && faceInfo != null) {
            return 1;
        }
        List<Rect> faces = MediaBridgeSDK.detectFaces(bitmap);
        faceInfo = faces.isEmpty() ? null : FaceInfo.fromFaceRect(faces.get(0));
        return faces.size();
    }

    public void setFaceInfo(FaceInfo info) {
        faceInfo = info;
    }

    /** Ready once it has the picture; a face marked by hand may come later (setFaceInfo). */
    public boolean isReady() {
        return bitmap != null;
    }

    /**
     * The area the view makes up, in picture pixels: the largest 3:4 (portrait) part of the picture
     * around the face (the view crops a picture of another shape to it); with a margin, the face and
     * a quarter of it around. The whole picture when no face is known.
     */
    public RectF getCropRect(boolean withMargin) {
        if (faceInfo == null || faceInfo.face == null) {
            return new RectF(0, 0, imageWidth, imageHeight);
        }
        RectF r = new RectF(faceInfo.face);
        if (withMargin) {
            r.inset(-r.width() / 4, -r.height() / 4);
            return r;
        }
        float height = Math.min(imageHeight, imageWidth * 4f / 3f);
        float width = height * 3f / 4f;
        float left = Math.max(0f, Math.min(imageWidth - width, r.centerX() - width / 2));
        float top = Math.max(0f, Math.min(imageHeight - height, r.centerY() - height / 2));
        return new RectF(left, top, left + width, top + height);
    }

    /** Draws the template over the lips into the output bitmap. */
    public boolean applyMakeup(String templatePath, int width, int height, float strength, Bitmap out) {
        if (bitmap == null || out == null || !out.isMutable()) {
            return false;
        }
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, out.getWidth(), out.getHeight(), true), 0, 0, null);
        if (faceInfo == null || faceInfo.mouth == null) {
            return true;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colorOf(templatePath));
        paint.setAlpha((int) (160 * Math.max(0f, Math.min(1f, strength))));
        float sx = out.getWidth() / (float) Math.max(1, imageWidth);
        float sy = out.getHeight() / (float) Math.max(1, imageHeight);
        RectF lips = new RectF(faceInfo.mouth.left * sx, faceInfo.mouth.top * sy,
                faceInfo.mouth.right * sx, faceInfo.mouth.bottom * sy);
        canvas.drawOval(lips, paint);
        return true;
    }

    private int colorOf(String templatePath) {
        String json = templatePath == null ? null : Filter.readText(context, templatePath + "/config.json");
        if (json != null) {
            try {
                return Color.parseColor(new JSONObject(json).optString("color", "#C2185B"));
            } catch (Exception ignored) {
            }
        }
        return templatePath == null ? Color.RED : 0xff000000 | (templatePath.hashCode() & 0xffffff);
    }

    public void reset() {
        faceInfo = null;
    }

    public void destroy() {
        bitmap = null;
        faceInfo = null;
    }
}
