/*
 * A SeekBar that also draws a white dot, 3 dp in radius, marking a default value on the track.
 * onLayout turns the track's content width into pixels per progress unit. onDraw places the dot at
 * defaultValue times that unit from the left padding, centered vertically.
 */
package com.cydelor.editor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.fxeditor.R;

@SuppressLint("AppCompatCustomView")
public class DefaultValueSeekBar extends SeekBar {

    /**
     * Until setDefaultValue is called, the dot is drawn at -101 units, left of the track start.
     */
    private float defaultValue = -101;
    private float dotRadius;
    private int contentWidth;
    private int contentHeight;
    private float unitWidth;

    private Paint paint;

    public DefaultValueSeekBar(Context context) {
        super(context);
        init();
    }

    public DefaultValueSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        paint = new Paint();
        paint.setAntiAlias(true);

        dotRadius = getResources().getDimension(R.dimen.dp_3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(Color.WHITE);
        canvas.drawCircle( unitWidth * defaultValue + getPaddingLeft(), getPaddingTop() + contentHeight / 2.0f, dotRadius, paint);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // For example, 300 px of content and a max of 100 give 3 px per unit, so a default of 50
        // is drawn at 150 px plus the left padding.
        unitWidth = contentWidth / (float) getMax();
        LogUtil.e("DefaultValueSeekBar","unit " + unitWidth + " width " + contentWidth);

    }

    public void setDefaultValue(float defaultValue, boolean buildInMode) {
        this.defaultValue = defaultValue;
        // Only a redraw is requested; the unit width is refreshed at the next layout.
        invalidate();
    }
}
