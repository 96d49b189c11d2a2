/*
 * The focus position and size are kept as fractions, so one state places both the outline drawn
 * over the view and the sharp area in a mask bitmap of at most 256 px a side. Each type change and
 * each down, move, up or cancel event builds a fresh mask and sends it to the listener. The
 * listener gets null instead while blur is off or the picture size is unknown, and it also hears
 * when the finger lifts. setBitmapSize has to be called before any mask can be built.
 */
package com.cydelor.advanceditor.photoedit.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.render.param.ParamBlurAlphaMix;

/**
 * The blur editor's focus: a circle (radial) or a band (linear) that a drag moves. It draws the
 * focus outline and hands the renderer a mask of the picture's size (scaled down) whose opaque
 * part stays sharp.
 */
public class BlurMaskViewNew extends View {

    public interface OnTouchUpListener {
        void onTouchUp();

        void onMaskChanged(Bitmap bitmap);
    }

    /**
     * Longest side of the mask in pixels; pictures smaller than this keep their own size.
     */
    private static final int MASK_MAX_SIDE = 256;

    private ParamBlurAlphaMix.TYPE blurType = ParamBlurAlphaMix.TYPE.NONE;
    private int bitmapWidth;
    private int bitmapHeight;
    /** The focus centre as a fraction of the picture. */
    private float focusX = 0.5f;
    private float focusY = 0.5f;
    /** The focus size as a fraction of the picture's shorter side. */
    private float focusSize = 0.25f;
    private OnTouchUpListener listener;
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BlurMaskViewNew(Context context) {
        this(context, null);
    }

    public BlurMaskViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3f);
    }

    public void setBitmapSize(int width, int height) {
        bitmapWidth = width;
        bitmapHeight = height;
    }

    public void setOnTouchUpListener(OnTouchUpListener listener) {
        this.listener = listener;
    }

    public boolean isBlurEnabled() {
        return blurType != ParamBlurAlphaMix.TYPE.NONE;
    }

    public void setBlurType(ParamBlurAlphaMix.TYPE type) {
        // The mask is sent at once, so switching to NONE hands the listener null.
        blurType = type;
        notifyMask();
        invalidate();
    }

    private void notifyMask() {
        if (listener != null) {
            listener.onMaskChanged(isBlurEnabled() ? createMask() : null);
        }
    }

    /** The mask at a reduced size of the picture: opaque where it stays sharp. */
    private Bitmap createMask() {
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            return null;
        }
        // Example: a 1024×768 picture gives scale 0.25 and a 256×192 mask, and the focus size
        // becomes 0.25 × 192 = 48 px.
        float scale = Math.min(1f, 1f * MASK_MAX_SIDE / Math.max(bitmapWidth, bitmapHeight));
        int w = Math.max(1, Math.round(bitmapWidth * scale));
        int h = Math.max(1, Math.round(bitmapHeight * scale));
        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cx = focusX * w;
        float cy = focusY * h;
        float size = focusSize * Math.min(w, h);
        // Fully opaque out to 70% of the focus size, then fading to transparent at its edge; with
        // a size of 48 the sharp core ends at 33.6 px.
        int[] colors = {Color.WHITE, Color.WHITE, Color.TRANSPARENT};
        float[] stops = {0f, 0.7f, 1f};
        if (blurType == ParamBlurAlphaMix.TYPE.CIRCLE) {
            paint.setShader(new RadialGradient(cx, cy, size, colors, stops, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, size, paint);
        } else {
            paint.setShader(new LinearGradient(0, cy, 0, cy + size, colors, stops, Shader.TileMode.CLAMP));
            canvas.drawRect(0, cy, w, cy + size, paint);
            paint.setShader(new LinearGradient(0, cy, 0, cy - size, colors, stops, Shader.TileMode.CLAMP));
            canvas.drawRect(0, cy - size, w, cy, paint);
        }
        return mask;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while blur is off, or before layout, lets touches reach the views
        // beneath.
        if (!isBlurEnabled() || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Clamped so that dragging past an edge leaves the focus on the picture's border.
                focusX = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
                focusY = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                notifyMask();
                invalidate();
                // Returning true for the down event is what makes the view receive the rest of the
                // gesture.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    // Called before the final mask is sent, so the listener learns of the lift
                    // first.
                    listener.onTouchUp();
                }
                // The focus stays where the finger left it.
                notifyMask();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isBlurEnabled()) {
            return;
        }
        float cx = focusX * getWidth();
        float cy = focusY * getHeight();
        // Same fraction of the view's shorter side as the mask uses of its own, so the outline
        // matches the sharp area when the view has the picture's proportions.
        float size = focusSize * Math.min(getWidth(), getHeight());
        if (blurType == ParamBlurAlphaMix.TYPE.CIRCLE) {
            canvas.drawCircle(cx, cy, size, outlinePaint);
        } else {
            // The two lines mark the band's outer edges, where the mask has faded to transparent.
            canvas.drawLine(0, cy - size, getWidth(), cy - size, outlinePaint);
            canvas.drawLine(0, cy + size, getWidth(), cy + size, outlinePaint);
        }
    }
}
