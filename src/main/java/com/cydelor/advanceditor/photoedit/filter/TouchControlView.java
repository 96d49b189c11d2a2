/*
 * Frame layout that inflates adedit_touch_view and turns touches into listener callbacks: each
 * down is a press, a single tap is a tap, and a mostly horizontal fling faster than 100 px/s is a
 * swipe of +1 or -1. Swipe direction is mirrored for right-to-left languages. onTouchEvent first
 * tracks raw coordinates to decline steep vertical moves, then passes the remaining events to the
 * GestureDetector that calls back into this class.
 */
package com.cydelor.advanceditor.photoedit.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.mediabridgelib.util.CommonUtil;

/**
 * 处理滑动、点击、拖动等手势事件
 */
public class TouchControlView extends FrameLayout implements GestureDetector.OnGestureListener {

    protected GestureDetector gestureDetector = null;

    /**
     * -1 means no gesture in progress; these are set on ACTION_DOWN and reset on ACTION_UP or
     * ACTION_CANCEL.
     */
    float lastRawX = -1;
    float lastRawY = -1;
    boolean swiping = false;


    public TouchControlView(Context context) {
        super(context);
        initView();
    }

    public TouchControlView(Context context,
                            AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        gestureDetector = new GestureDetector(getContext(), this);
        inflate(getContext(), R.layout.adedit_touch_view, this);
    }

    private TouchControlListener listener = null;

    public interface TouchControlListener {
        void onSwipe(int plusMinus);

        void onTap();

        void onPress();
    }


    public void setTouchControlListener(TouchControlListener listener) {
        this.listener = listener;
    }


    @Override
    public boolean onDown(MotionEvent e) {
        if (listener != null) {
            listener.onPress();
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (listener != null) {
            listener.onTap();
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (listener == null) {
            return false;
        }

        // Only horizontally dominant flings count. In a left-to-right layout, a velocityX of 500
        // sends -1 and -500 sends +1; flings between -100 and 100 are consumed but report nothing.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            if (velocityX > 100) {
                listener.onSwipe(CommonUtil.isRtlLanguage() ? 1 : -1);
            } else if (velocityX < -100) {
                listener.onSwipe(CommonUtil.isRtlLanguage() ? -1 : 1);
            }
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float moveX, moveY;
        DisplayMetrics disp = new DisplayMetrics();

        // Movement is measured from the last recorded point and is zero when no down has been
        // recorded.
        if (lastRawX != -1 && lastRawY != -1) {
            moveY = lastRawY - event.getRawY();
            moveX = lastRawX - event.getRawX();
        } else {
            moveX = 0;
            moveY = 0;
        }

        // A purely vertical move gives infinity and counts as steep; no movement at all gives NaN,
        // which fails the steepness test.
        float angle = Math.abs(moveY / moveX);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawY = event.getRawY();
                lastRawX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move steeper than 2:1 but less than 100px vertically from the last point is
                // refused so a parent can take it. Once swiping starts, every later move is
                // accepted until ACTION_UP or ACTION_CANCEL.
                if (angle > 2 || swiping) {
                    if (!swiping && Math.abs(moveY) < 100) {
                        return false;
                    } else {
                        boolean startSwiping = !swiping;
                        // Before swiping starts, the reference point stays at the down position,
                        // so moveY adds up from there until it reaches 100px.
                        lastRawY = event.getRawY();
                        lastRawX = event.getRawX();
                        swiping = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastRawY = -1;
                lastRawX = -1;
                swiping = false;
                break;
        }
        // Events declined above never reach the detector, so they cannot trigger a tap or fling.
        return gestureDetector.onTouchEvent(event);
    }
}
