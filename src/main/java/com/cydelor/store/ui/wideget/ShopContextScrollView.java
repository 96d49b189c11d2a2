/*
 * A ScrollView that leaves mostly horizontal drags to its children and reports each vertical
 * scroll position to an optional ScrollListener. onInterceptTouchEvent sums the absolute
 * horizontal and vertical travel since the last DOWN and refuses to intercept while horizontal
 * travel leads; otherwise ScrollView decides as usual.
 */
package com.cydelor.store.ui.wideget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.cydelor.common.utils.DensityUtil;

public class ShopContextScrollView extends ScrollView {

    public interface ScrollListener {

        void onScrolled(int scrollY);   // 滚动回调
    }

    private ScrollListener callback;


    public ShopContextScrollView(Context context) {
        super(context);
        float mTouchSlop = DensityUtil.dip2px(context, 180);
    }

    public ShopContextScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float mTouchSlop = DensityUtil.dip2px(context, 180);
    }

    public ShopContextScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置滚动接口
     *
     * @param scrollViewListener
     */
    public void setCallback(ScrollListener scrollViewListener) {
        this.callback = scrollViewListener;
    }

    /**
     * Running totals reset on each DOWN; they add absolute steps, so back-and-forth motion still
     * counts toward the total.
     */
    private float lastX;
    private float lastY;
    private float totalDy;
    private float totalDx;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                totalDx = 0;
                totalDy = 0;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float thisX = ev.getX();
                float thisY = ev.getY();

                // Moves of (+5, +2) and then (-4, +3) give totalDx 9 and totalDy 5, so the drag
                // stays with the children.
                totalDx += Math.abs(thisX - lastX);
                totalDy += Math.abs(thisY - lastY);

                lastX = thisX;
                lastY = thisY;

                // Ties fall through to ScrollView's own interception.
                if (totalDx > totalDy) {
                    return false;
                }
                break;
            default:
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void setScrollEnable() {

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // t is the new vertical offset, which is passed on as scrollY.
        super.onScrollChanged(l, t, oldl, oldt);
        // Notified only when a callback has been set.
        if (callback != null) {
            callback.onScrolled(t);
        }
    }

}
