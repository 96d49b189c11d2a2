package com.cydelor.beautyedit.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cydelor.advanceditor.editbase.base.ResultCallback;

/**
 * Stand-in for the native face reshape effect (not served): it lays its own view over the host's
 * picture, which shows the picture fitted and takes the user's drags on it. Each step of a drag
 * pushes the picture: within a radius (an eighth of its shorter side) of the touch's new point,
 * each pixel is taken from where the touch came from, fading to none at the radius. The
 * generated result is the pushed picture.
 */
public class ReshapeEffect extends BeautyEffect {
    private View attached;
    private Bitmap picture;
    private boolean pushed;
    private boolean original;
    private final View surface;

    public ReshapeEffect(Context context, Object host, Bitmap source) {
        super(context, host, source, 25);
        picture = source == null ? null : source.copy(Bitmap.Config.ARGB_8888, true);
        surface = new Surface(context);
        if (host instanceof ViewGroup) {
            ((ViewGroup) host).addView(surface, Math.min(1, ((ViewGroup) host).getChildCount()),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Shows and takes drags on the picture, fitted centred in the view. */
    private class Surface extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private float[] last;

        Surface(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap shown = original ? source : picture;
            if (shown != null && getWidth() > 0) {
                canvas.drawBitmap(shown, fit(shown, this), paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (picture == null || getWidth() == 0) {
                return false;
            }
            float[] p = onPicture(event, picture, this);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (p[0] < 0 || p[1] < 0 || p[0] >= picture.getWidth() || p[1] >= picture.getHeight()) {
                    return false;
                }
                last = p;
            } else if (last != null && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                push(last, p);
                last = event.getActionMasked() == MotionEvent.ACTION_UP ? null : p;
                invalidate();
            }
            return true;
        }
    }

    private void push(float[] from, float[] to) {
        float dx = to[0] - from[0];
        float dy = to[1] - from[1];
        if (dx == 0 && dy == 0) {
            return;
        }
        int w = picture.getWidth();
        int h = picture.getHeight();
        float r = Math.max(1f, Math.min(w, h) / 8f);
        int[] before = new int[w * h];
        picture.getPixels(before, 0, w, 0, 0, w, h);
        picture.setPixels(push(before, w, h, to[0], to[1], dx, dy, r), 0, w, 0, 0, w, h);
        pushed = true;
    }

    /**
     * The pixels of a w×h picture pushed by (dx, dy) to (x0, y0): within radius r of it each pixel
     * is taken from up to (dx, dy) back, fading to none at the radius.
     */
    public static int[] push(int[] before, int w, int h, float x0, float y0, float dx, float dy, float r) {
        int[] after = before.clone();
        for (int y = Math.max(0, (int) (y0 - r)); y < Math.min(h, (int) (y0 + r) + 1); y++) {
            for (int x = Math.max(0, (int) (x0 - r)); x < Math.min(w, (int) (x0 + r) + 1); x++) {
                float d2 = ((x - x0) * (x - x0) + (y - y0) * (y - y0)) / (r * r);
                if (d2 >= 1f) {
                    continue;
                }
                float k = (1f - d2) * (1f - d2);
                int sx = Math.max(0, Math.min(w - 1, Math.round(x - dx * k)));
                int sy = Math.max(0, Math.min(h - 1, Math.round(y - dy * k)));
                after[y * w + x] = before[sy * w + sx];
            }
        }
        return after;
    }

    @Override
    public boolean hasChanges() {
        return pushed || super.hasChanges();
    }

    public void attachView(View view) {
        attached = view;
    }

    public void generate(ResultCallback<Bitmap> callback) {
        callback.onResultAttached(picture == null ? null : picture.copy(Bitmap.Config.ARGB_8888, true));
    }

    public void setShowOriginal(boolean original) {
        this.original = original;
        showOriginal(original);
        surface.invalidate();
    }

    public void pause() {
        onPause();
    }

    public void resume() {
        onResume();
    }

    public void destroy() {
        onDestroy();
    }
}
