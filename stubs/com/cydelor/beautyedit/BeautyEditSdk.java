package com.cydelor.beautyedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Stand-in for the native beauty engine's entry point (not served). It renders the beauty
 * features on the CPU as colour changes of the whole picture: whitening and teeth whitening
 * brighten, softening and blemish removal lift the shadows, eye shine raises the contrast; the
 * reshaping features hand the picture back unchanged.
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
        if (source == null || intensity <= 0) {
            return source;
        }
        float k = Math.min(100, intensity) / 100f;
        ColorMatrix m = new ColorMatrix();
        switch (feature) {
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
}
