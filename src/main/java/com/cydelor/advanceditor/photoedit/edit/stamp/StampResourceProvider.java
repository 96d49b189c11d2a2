/*
 * Draws a time stamp's text as white, shadowed text into a bitmap sized to the text. The result is
 * cached by pattern, text and preview width, so a repeated request returns the same StampResource.
 * preload records the preview width used by later renders; release drops the cache.
 */
package com.cydelor.advanceditor.photoedit.edit.stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.cydelor.advanceditor.editbase.stamp.TimeStamp;
import com.cydelor.advanceditor.photoedit.stamp.model.StampResource;

import java.util.HashMap;
import java.util.Map;

/** Renders time stamps into pictures, sized for the editor's preview; kept until released. */
public class StampResourceProvider {
    private final Map<String, StampResource> cache = new HashMap<>();
    /**
     * 720 is used until preload receives a positive preview width.
     */
    private int previewWidth = 720;

    public StampResourceProvider(Context context) {
    }

    public void preload(Context context, TimeStamp stamp, Point previewSize) {
        if (previewSize != null && previewSize.x > 0) {
            previewWidth = previewSize.x;
        }
        createResource(context, stamp);
    }

    public StampResource createResource(Context context, TimeStamp stamp) {
        String text = stamp.getText();
        StampResource res = cache.get(stamp.getPattern() + text + "@" + previewWidth);
        if (res == null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // Text size follows the preview width with a floor of 24 px: 720 gives 60, while 240
            // would give 20 and so uses 24.
            paint.setTextSize(Math.max(24, previewWidth / 12f));
            paint.setShadowLayer(2, 1, 1, Color.BLACK);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            // Four pixels of margin on each side, and at least 1×1 so that empty text still gets a
            // valid bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, bounds.width() + 8), Math.max(1, bounds.height() + 8),
                    Bitmap.Config.ARGB_8888);
            // Subtracting the bounds' offsets moves the glyph box onto the margin, since drawText
            // takes the baseline as y and bounds.top lies above it.
            new Canvas(bitmap).drawText(text, 4 - bounds.left, 4 - bounds.top, paint);
            res = new StampResource(text, bitmap);
            cache.put(stamp.getPattern() + text + "@" + previewWidth, res);
        }
        return res;
    }

    public void release() {
        cache.clear();
    }
}
