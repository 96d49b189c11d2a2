package com.cydelor.advanceditor.photoedit.font.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.photoedit.EditEngine;
import com.cydelor.advanceditor.photoedit.font.StampSelectListener;
import com.cydelor.advanceditor.photoedit.stamp.model.StampResource;

/**
 * The text editor's engine: while the preview is on, the working picture is the picture the view
 * opened with, with the text written across its middle in the chosen font and colour. A tap on
 * the display asks for the text (through the stamp select listener).
 */
public class FontPresenter extends EditEngine implements View.OnTouchListener {
    private String text;
    private int color = Color.WHITE;
    private Typeface typeface = Typeface.DEFAULT;
    private boolean previewEnabled;
    private StampSelectListener stampSelectListener;

    public FontPresenter(Context context, EditorHost host) {
        super(context, host);
    }

    /** Takes the text to write; true once there is a picture to write it on. */
    public boolean hasFont(String text) {
        this.text = text;
        if (previewEnabled) {
            compose();
        }
        return getSource().getBitmap() != null;
    }

    public void selectColor(int color) {
        this.color = color;
        compose();
    }

    /** The font: a Typeface (others keep the current one). */
    public void setFontData(Object fontData) {
        if (fontData instanceof Typeface) {
            typeface = (Typeface) fontData;
        }
        compose();
    }

    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
        compose();
    }

    public void setStampSelectListener(StampSelectListener listener) {
        stampSelectListener = listener;
    }

    private void compose() {
        Bitmap base = getSource().getBitmap();
        if (base == null) {
            return;
        }
        if (!previewEnabled || text == null || text.isEmpty()) {
            reset();
            return;
        }
        Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(out.getWidth() / 10f);
        while (paint.measureText(text) > out.getWidth() * 0.9f && paint.getTextSize() > 8) {
            paint.setTextSize(paint.getTextSize() * 0.9f);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = out.getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
        new Canvas(out).drawText(text, out.getWidth() / 2f, baseline, paint);
        setResultBitmap(out);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && stampSelectListener != null) {
            stampSelectListener.onStampSelected(new StampResource(text, getImage().getBitmap()));
        }
        return true;
    }
}
