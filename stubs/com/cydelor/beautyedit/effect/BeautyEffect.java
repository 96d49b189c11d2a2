package com.cydelor.beautyedit.effect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cydelor.advanceditor.editbase.base.ResultCallback;
import com.cydelor.beautyedit.BeautyEditSdk;

/**
 * Stand-in for a native beauty effect task (not served): it renders its feature over the picture
 * it was given with BeautyEditSdk and hands the result back. In manual mode it lays its own view
 * over the host's picture (above the host's child 1, the picture, beneath its panels), which shows
 * the picture fitted and takes the finger's strokes on it: the feature is brushed on where the
 * finger passes (a twelfth of the picture's shorter side wide), and the brushed picture is the result.
 */
public class BeautyEffect {
    protected final Context context;
    protected final Object host;
    protected final Bitmap source;
    private final int feature;
    private int intensity = 50;
    private boolean manualMode;
    private boolean showOriginal;
    private Activity activity;
    private View originalButton;
    private boolean changed;
    private Bitmap brushed;
    private View surface;

    public BeautyEffect(Context context, Object host, Bitmap source, int feature) {
        this.context = context;
        this.host = host;
        this.source = source;
        this.feature = feature;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setOriginalButton(View button) {
        this.originalButton = button;
    }

    public void setManualMode(boolean manual) {
        manualMode = manual;
        if (manual && surface == null && source != null && host instanceof ViewGroup) {
            brushed = source.copy(Bitmap.Config.ARGB_8888, true);
            surface = new Surface(context);
            ViewGroup group = (ViewGroup) host;
            group.addView(surface, Math.min(2, group.getChildCount()),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (surface != null) {
            surface.setVisibility(manual ? View.VISIBLE : View.GONE);
        }
    }

    /** The matrix that shows [picture] fitted centred in [view]. */
    static Matrix fit(Bitmap picture, View view) {
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, picture.getWidth(), picture.getHeight()),
                new RectF(0, 0, view.getWidth(), view.getHeight()), Matrix.ScaleToFit.CENTER);
        return m;
    }

    /** The touch's point on [picture] shown fitted in [view]. */
    static float[] onPicture(MotionEvent event, Bitmap picture, View view) {
        Matrix inverse = new Matrix();
        fit(picture, view).invert(inverse);
        float[] p = {event.getX(), event.getY()};
        inverse.mapPoints(p);
        return p;
    }

    /** Shows the brushed picture (the original while compare is held) and takes strokes on it. */
    private class Surface extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float[] last;

        Surface(Context context) {
            super(context);
            brush.setShader(new BitmapShader(apply(source), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            brush.setStyle(Paint.Style.STROKE);
            brush.setStrokeCap(Paint.Cap.ROUND);
            brush.setStrokeWidth(Math.max(2f, Math.min(source.getWidth(), source.getHeight()) / 12f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(showOriginal ? source : brushed, fit(source, this), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] p = onPicture(event, source, this);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (p[0] < 0 || p[1] < 0 || p[0] >= source.getWidth() || p[1] >= source.getHeight()) {
                    return false;
                }
                last = p;
            }
            if (last == null || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                last = null;
                return false;
            }
            new Canvas(brushed).drawLine(last[0], last[1], p[0], p[1], brush);
            changed = true;
            last = event.getActionMasked() == MotionEvent.ACTION_UP ? null : p;
            invalidate();
            return true;
        }
    }

    public boolean isManualMode() {
        return manualMode;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
        changed = true;
    }

    public void showOriginal(boolean original) {
        showOriginal = original;
        if (surface != null) {
            surface.invalidate();
        }
    }

    public boolean hasChanges() {
        return changed;
    }

    /** The picture with the effect. */
    public Bitmap apply(Bitmap bitmap) {
        return BeautyEditSdk.getInstance().apply(bitmap, feature, intensity);
    }

    public void requestResult(ResultCallback<Bitmap> callback) {
        if (manualMode && brushed != null) {
            callback.onResultAttached(brushed.copy(Bitmap.Config.ARGB_8888, false));
            return;
        }
        callback.onResultAttached(source == null ? null : apply(source));
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
