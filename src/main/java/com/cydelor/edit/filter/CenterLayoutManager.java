/*
 * Lays out a RecyclerView linearly and smooth-scrolls the target item so its centre meets the list
 * centre. With centring turned off, the item's start edge (its end edge in right-to-left layouts)
 * is aligned with the list's matching edge. One CenterSmoothScroller instance is reused for every
 * smooth scroll, and setCentered changes its mode for all later scrolls. The scroll speed is fixed
 * at 100 ms per inch of the display.
 */
package com.cydelor.edit.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.common.utils.AppContextHolder;
import com.cydelor.common.utils.LayoutUtils;

public class CenterLayoutManager extends LinearLayoutManager {
    private final CenterSmoothScroller smoothScroller;

    public void setCentered(boolean centered) {
        smoothScroller.setCentered(centered);
    }

    public CenterLayoutManager(Context context) {
        super(context);
        smoothScroller = new CenterSmoothScroller(context);
    }

    public CenterLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        smoothScroller = new CenterSmoothScroller(context);
    }

    /**
     * Swallows an IndexOutOfBoundsException thrown during layout, so that pass is abandoned
     * quietly instead of crashing the app.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // ignored
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Retargets the shared scroller and starts it again; no new scroller is created per call.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {
        private boolean centered = true;

        CenterSmoothScroller(Context context) {
            super(context);
        }

        public void setCentered(boolean centered) {
            this.centered = centered;
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Returns the distance between the box centre and the view centre. For example, a box
            // of 0..1000 and a view of 100..300 give 500 - 200 = 300, which moves the view right
            // by 300.
            int offset = boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2);
            // Layout direction is read from the application context on each call, not from the
            // RecyclerView.
            if (LayoutUtils.isRtl(AppContextHolder.appContext)) {
                if (centered) {
                    return offset;
                } else {
                    // Uncentred in right-to-left layouts, the view's end is aligned with the box
                    // end.
                    return boxEnd - viewEnd;
                }
            } else {
                if (centered) {
                    return offset;
                } else {
                    // Without centring, LTR aligns the view's start with the box start.
                    return boxStart - viewStart;
                }
            }
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Gives 100 ms per inch. For example, at 400 dpi each pixel takes 0.25 ms.
            return 100.0F / displayMetrics.densityDpi;
        }
    }
}
