/*
 * A ScrollView that takes over a touch gesture once the finger has moved vertically past the
 * system touch slop, so child views stop receiving that gesture.
 */
package com.cydelor.share.ui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class ShareScrollView extends ScrollView {

    private int lastTouchY;
    private int touchSlop;

    public ShareScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ShareScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ShareScrollView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ev.getRawX();
                // Raw screen Y is used so the distance does not depend on this view's own scroll
                // offset.
                lastTouchY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Distance is measured from the down point, not from the previous move. With a
                // slop of 8px, moving from 500 to 510 gives dy 10 and is intercepted. super still
                // runs first so the ScrollView starts its own drag. Below Lollipop, only the
                // default interception applies.
                int dy = (int) ev.getRawY() - lastTouchY;
                if (Math.abs(dy) > touchSlop && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    super.onInterceptTouchEvent(ev);
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

}
