/*
 * A View that hands drawing, sizing and, where the engine supports it, touches to an attached
 * EditEngine, and records the screen height in AppConfig on each size change. The engine may be
 * set before or after layout: setEngine sizes it only once the view has a width and height, and
 * otherwise onSizeChanged sizes it later. A handler that holds the view weakly passes messages on
 * to the onMessage hook for subclasses.
 */
package com.cydelor.advanceditor.editbase.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.engine.EditEngine;
import com.cydelor.advanceditor.editbase.util.LogUtil;

import java.lang.ref.WeakReference;

public class DisplayView extends View {
    
    protected EditEngine engine = null;
    protected Matrix matrix = null;
    
    /**
     * Messages sent here reach onMessage only while the view has not been garbage collected.
     */
    protected Handler handler = null;
    
    public DisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new ViewHandler(this);
    }
    
    public void redraw() {
        invalidate();
    }
    
    public EditEngine getEngine() {
        return engine;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (engine != null) {
            // The matrix stays null unless a subclass sets it, and it is applied before every
            // draw.
            engine.applyMatrix(matrix);
            engine.draw(canvas);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogUtil.log("DisplayView", "onSizeChanged w=%d h=%d", w, h);
        AppConfig.getInstance().setScreenHeight(h);
        super.onSizeChanged(w, h, oldw, oldh);
        if (engine != null) {
            engine.setSize(w, h);
            invalidate();
        }
    }
    
    /** An engine that takes touches (the text editor's) gets the ones on its display. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (engine instanceof OnTouchListener) {
            return ((OnTouchListener) engine).onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }

    public void setEngine(EditEngine engine) {
        this.engine = engine;
        // A zero width or height means layout has not happened yet, so onSizeChanged supplies the
        // size later.
        if (engine != null && getWidth() > 0 && getHeight() > 0) {
            engine.setSize(getWidth(), getHeight());
        }
        invalidate();
        requestLayout();
    }
    

    protected void onMessage(Message msg) {}
    
    /**
     * Always false here, and EditorViewBase.handleBack returns early only when this is true.
     */
    public boolean isReady() {
        return false;
    }
    public void onPrepare() {
        
    }
    private static class ViewHandler extends Handler {
        private WeakReference<DisplayView> viewRef;
        
        public ViewHandler(DisplayView view) {
            viewRef = new WeakReference<DisplayView>(view);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (viewRef.get() != null && msg != null) {
                viewRef.get().onMessage(msg);
            }
        }
    }
}
