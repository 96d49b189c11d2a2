package com.melnetor.gallery.util;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** View helpers of the gallery library. */
public class ViewUtils {
    /** Scrolls a horizontal list so the item at position sits in the middle. */
    public static void scrollPositionToCenter(RecyclerView recyclerView, int position) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            recyclerView.smoothScrollToPosition(position);
            return;
        }
        View child = lm.findViewByPosition(position);
        int itemWidth = child != null ? child.getWidth() : 0;
        ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, (recyclerView.getWidth() - itemWidth) / 2);
    }
}
