package com.cydelor.advanceditor.photoedit.font;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar over the preset colours (white, black, blue, green, grey, pink, yellow): the
 * progress picks a colour, and the thumb shows it.
 */
public class ColorSeekBar extends SeekBar {
    private static final int[] COLORS = {
            Color.parseColor("#ffffff"), Color.parseColor("#000000"), Color.parseColor("#5eccff"),
            Color.parseColor("#3ed580"), Color.parseColor("#7d7d7d"), Color.parseColor("#ff6c8b"),
            Color.parseColor("#ffc601")};

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
    }

    /** The colour's index for a progress. */
    public int indexAt(int progress) {
        int index = progress * COLORS.length / (getMax() + 1);
        return Math.max(0, Math.min(COLORS.length - 1, index));
    }

    public int getColorAt(int progress) {
        return COLORS[indexAt(progress)];
    }

    /** A round thumb in the colour of the progress. */
    public Drawable thumbAt(Context context, int progress) {
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        thumb.setSize(size, size);
        thumb.setColor(getColorAt(progress));
        thumb.setStroke(2, Color.GRAY);
        return thumb;
    }

    public Drawable getThumb(Context context, int progress) {
        return thumbAt(context, progress);
    }
}
