package com.cydelor.beautyedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Stand-in for the native beauty engine's entry point (not served). It renders the beauty
 * features on the CPU as colour changes of the whole picture: whitening and teeth whitening
 * brighten, softening and blemish removal lift the shadows, eye shine raises the contrast; the
 * slim nose draws the face's nose narrower (see slimNose), face trim the lower face (see trimFace);
 * the other reshaping features hand the picture back unchanged.
 */
public class BeautyEditSdk {
    private static final BeautyEditSdk INSTANCE = new BeautyEditSdk();
    private Context context;

    public static BeautyEditSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isInitialized() {
        return context != null;
    }

    /** The picture with the feature (engine feature type) applied at the strength 0..100. */
    public Bitmap apply(Bitmap source, int feature, int intensity) {
        return apply(source, feature, intensity, null);
    }

    /** The same, on the picture's face (picture pixels; null where none is known). */
    public Bitmap apply(Bitmap source, int feature, int intensity, Rect face) {
        if (source == null || intensity <= 0) {
            return source;
        }
        float k = Math.min(100, intensity) / 100f;
        ColorMatrix m = new ColorMatrix();
        switch (feature) {
            case 12: // slim nose
                return slimNose(source.copy(Bitmap.Config.ARGB_8888, true), face, k);
            case 4: // face trim
                return trimFace(source.copy(Bitmap.Config.ARGB_8888, true), face, k);
            case 2: // whiten
            case 10: // teeth whiten
            case 17:
                m.set(new float[]{1, 0, 0, 0, 40 * k, 0, 1, 0, 0, 40 * k, 0, 0, 1, 0, 40 * k, 0, 0, 0, 1, 0});
                break;
            case 1: // soften
            case 3:
            case 14:
            case 11: // blemish removal
            case 18:
                float s = 1f - 0.15f * k;
                float t = 255f * 0.15f * k;
                m.set(new float[]{s, 0, 0, 0, t, 0, s, 0, 0, t, 0, 0, s, 0, t, 0, 0, 0, 1, 0});
                break;
            case 9: { // eye shine
                float c = 1f + 0.2f * k;
                float o = 128f * (1f - c);
                m.set(new float[]{c, 0, 0, 0, o, 0, c, 0, 0, o, 0, 0, c, 0, o, 0, 0, 0, 1, 0});
                break;
            }
            default:
                return source.copy(Bitmap.Config.ARGB_8888, true);
        }
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(m));
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        return out;
    }

    /**
     * The nose, between the eyes (0.4 of the face down) and the mouth (0.75), a third of the face
     * wide, drawn narrower toward the face's middle line: at full strength a third narrower half
     * way down, fading to none at its edges.
     */
    private static Bitmap slimNose(Bitmap out, Rect face, float k) {
        if (face == null || face.isEmpty()) {
            return out;
        }
        return narrow(out, face.exactCenterX(), face.width() / 6f, face.top + face.height() * 0.4f,
                face.top + face.height() * 0.75f, 0.5f * k);
    }

    /**
     * The lower face, from half way down the face to a fifth of its height below its box, within
     * a face's width of its middle line (so the cheeks and the jaw with what lies beside them),
     * drawn narrower toward the middle line: at full strength a third narrower half way down,
     * fading to none at its edges.
     */
    private static Bitmap trimFace(Bitmap out, Rect face, float k) {
        if (face == null || face.isEmpty()) {
            return out;
        }
        return narrow(out, face.exactCenterX(), face.width(), face.top + face.height() * 0.5f,
                face.bottom + face.height() * 0.2f, 0.5f * k);
    }

    /**
     * Draws the rows from top to bottom narrower toward the line x = cx, within hw of it: a
     * pixel is taken from up to (1 + amount) times as far out, most half way down, fading to none
     * at the rows' ends and at hw.
     */
    private static Bitmap narrow(Bitmap out, float cx, float hw, float top, float bottom, float amount) {
        int w = out.getWidth();
        int h = out.getHeight();
        int[] before = new int[w * h];
        out.getPixels(before, 0, w, 0, 0, w, h);
        int[] after = before.clone();
        for (int y = Math.max(0, (int) top); y < Math.min(h, (int) bottom); y++) {
            float a = amount * (float) Math.sin(Math.PI * (y - top) / (bottom - top));
            for (int x = Math.max(0, (int) (cx - hw)); x < Math.min(w, (int) (cx + hw) + 1); x++) {
                float u = x - cx;
                float fall = 1f - Math.abs(u) / hw;
                if (fall <= 0) {
                    continue;
                }
                int sx = Math.max(0, Math.min(w - 1, Math.round(cx + u * (1f + a * fall))));
                after[y * w + x] = before[y * w + sx];
            }
        }
        out.setPixels(after, 0, w, 0, 0, w, h);
        return out;
    }
}
