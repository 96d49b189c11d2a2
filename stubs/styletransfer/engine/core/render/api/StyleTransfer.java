package styletransfer.engine.core.render.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Stand-in for the native style transfer engine (not served). It renders each picture into a new
 * bitmap with a colour treatment derived from the style's name (a tint and a saturation change),
 * so every style gives its own, repeatable result made from the input.
 */
public class StyleTransfer {
    public static Bitmap[] applyStyle(Context context, Bitmap[] inputs, String style) {
        if (inputs == null) {
            return null;
        }
        int h = style == null ? 0 : style.hashCode();
        float r = 0.8f + ((h >> 16) & 0xff) / 640f;
        float g = 0.8f + ((h >> 8) & 0xff) / 640f;
        float b = 0.8f + (h & 0xff) / 640f;
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(0.4f + ((h >>> 24) & 0xff) / 255f);
        m.postConcat(new ColorMatrix(new float[]{r, 0, 0, 0, 0, 0, g, 0, 0, 0, 0, 0, b, 0, 0, 0, 0, 0, 1, 0}));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(m));
        Bitmap[] out = new Bitmap[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            Bitmap in = inputs[i];
            if (in == null) {
                continue;
            }
            out[i] = Bitmap.createBitmap(in.getWidth(), in.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(out[i]).drawBitmap(in, 0, 0, paint);
        }
        return out;
    }
}
