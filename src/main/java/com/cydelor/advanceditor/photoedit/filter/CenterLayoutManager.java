/*
 * Layout manager whose smooth scrolls use one shared scroller that reuses its settings for every
 * call. When centering is on, the target item ends with its centre on the centre of the
 * RecyclerView. When it is off, the item's start edge is moved to coordinate 0. setCentered
 * switches between the two modes for all later scrolls.
 */
package com.cydelor.advanceditor.photoedit.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenterLayoutManager extends FixBugLinearLayoutManager {

    /**
     * Created once in each constructor and reused for every smooth scroll, so the centering flag
     * persists between calls.
     */
    private CenterSmoothScroller scroller;

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        scroller = new CenterSmoothScroller(context);
    }

    public CenterLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        scroller = new CenterSmoothScroller(context);
    }

    public void setCentered(boolean centered) {
        scroller.setCenterEnabled(centered);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        //设置要移动的位置
        scroller.setTargetPosition(position);
        //将此次移动事件交付给scroller
        startSmoothScroll(scroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {
        private boolean centerEnabled = true;

        CenterSmoothScroller(Context context) {
            super(context);
        }

        public void setCenterEnabled(boolean centered) {
            centerEnabled = centered;
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart,
                                    int boxEnd, int snapPreference) {
            if (centerEnabled) {
                // Moves the view so its centre meets the box centre; for a box of 0..1000 and a
                // view of 100..300, the result is 500 - 200 = 300.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            } else {
                return -viewStart;
            }
        }

        @Override
        protected float calculateSpeedPerPixel
                (DisplayMetrics displayMetrics) {
            // densityDpi is pixels per inch, so this gives 100 ms per inch scrolled at any screen
            // density.
            return 100f / displayMetrics.densityDpi;
        }
    }
}
