/*
 * Lays waveform items out as one horizontal row of equal cells and converts between scroll pixels
 * and music time. onLayoutChildren measures item 0, uses its width for every cell, precomputes
 * each item's rectangle from startOffset past the padding and turns progressFactor into the scroll
 * limit; fillVisibleItems then attaches only the cells that meet the viewport.
 * scrollHorizontallyBy clamps scrolls against 0 and maxHorizontalOffset. getCurrentTime and
 * timeToOffset convert at itemWidth / perItemOccupiedTime pixels per ms, so perItemOccupiedTime
 * must be non-zero before any conversion.
 */
package com.cydelor.edit.clip;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.common.utils.DensityUtils;
import com.cydelor.common.utils.Logger2;

public class WaveLayoutManager extends LinearLayoutManager {
    private final float speedFactor = 50f;// 滑过每英寸所用的毫秒数
    /**
     * Item rectangles in content coordinates, before horizontalOffset is subtracted; rebuilt on
     * each layout.
     */
    private SparseArray<Rect> itemRects;
    private int horizontalOffset = 0;// 控件总偏移量
    private int maxHorizontalOffset = 0;// 最大偏移量
    private int itemWidth = 0;// 每个item的宽度

    /**
     * Items in the clip window; getTrailingRect starts after them.
     */
    private int clipItemCount;

    /**
     * Scroll limit in item widths; turned into maxHorizontalOffset at the next layout.
     */
    private float progressFactor = 0f;

    /**
     * Gap before the first item; it stays at the constructor's 40dp even after itemWidth takes the
     * measured width.
     */
    private int startOffset = 0;

    private long perItemOccupiedTime;

    public WaveLayoutManager(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        itemWidth = DensityUtils.dpToPx(context, 40);
        startOffset = itemWidth;
    }

    /**
     * Recycles attached children outside the viewport, then lays out each item whose rectangle
     * meets the window starting at horizontalOffset, shifted left by that offset. Example with no
     * padding: start offset 40 and width 120 put item 2 at 280..400, so with offset 300 it is
     * drawn at -20..100, and item 1 (160..280) is skipped.
     */
    private void fillVisibleItems(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() <= 0 || state.isPreLayout()) {
            return;
        }
        Rect displayRect = new Rect(horizontalOffset, 0, horizontalOffset + getViewportWidth(), getViewportHeight());// 最终的可显示区域

        // 回收掉所有超出可显示区域的item
        Rect itemRect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            itemRect.set(getDecoratedLeft(child), getDecoratedTop(child), getDecoratedRight(child), getDecoratedBottom(child));
            if (!Rect.intersects(displayRect, itemRect)) {// 如果Rect无交集
                removeAndRecycleView(child, recycler);// 移除并回收掉该View
            }
        }
        // 找到可见的item
        for (int i = 0; i < getItemCount(); i++) {
            if (Rect.intersects(displayRect, itemRects.get(i))) {
                // 重新将该item（View）添加回来
                View scrap = recycler.getViewForPosition(i);
                addView(scrap);

                // 必须先measure，然后再layout
                measureChildWithMargins(scrap, 0, 0);
                calculateItemDecorationsForChild(scrap, new Rect());
                Rect rect = itemRects.get(i);

                layoutDecorated(scrap, rect.left - horizontalOffset, rect.top, rect.right - horizontalOffset, rect.bottom);
            }
        }
    }

    private int getViewportWidth() {
        return getWidth() - getPaddingStart() - getPaddingEnd();
    }

    private int getViewportHeight() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    public int getScrollOffset() {
        return -horizontalOffset;
    }

    /**
     * Pixels for a time at itemWidth / perItemOccupiedTime px per ms. Example: width 120 and 3000
     * ms give 300 px for 7500 ms.
     */
    public int timeToOffset(long targetTime) {
        return (int) (1.0F * itemWidth / perItemOccupiedTime * targetTime);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public int getItemWidth() {
        return itemWidth;
    }

    /**
     * Spans from the end of the clip window, startOffset plus clipItemCount widths past the
     * padding, to the right edge; it does not move with scrolling.
     */
    public Rect getTrailingRect() {
        int x = startOffset + getItemWidth() * clipItemCount;
        return new Rect(x + getPaddingStart(),
                getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
    }

    public int getMaxOffset() {
        return maxHorizontalOffset;
    }

    /**
     * Null until scrolled; otherwise covers the leading gap from where the scrolled content now
     * begins up to startOffset, clamped at 0. Example: startOffset 120, no padding and offset 50
     * give 70..120.
     */
    public Rect getLeadingRect() {
        if (horizontalOffset <= 0) {
            return null;
        }
        int x = Math.max(startOffset - getPaddingStart() - horizontalOffset, 0);
        return new Rect(x + getPaddingStart(),
                getPaddingTop(), startOffset, getHeight() - getPaddingBottom());
    }

    /**
     * Inverse of timeToOffset, truncated to whole ms: offset 300 at 120 px per 3000 ms gives 7500
     * ms.
     */
    public long getCurrentTime() {
        if (horizontalOffset <= 0) {
            return 0;
        }
        return (long) (horizontalOffset / (1.0F * itemWidth / perItemOccupiedTime));
    }

    public void setClipItemCount(int clipItemCount) {
        this.clipItemCount = clipItemCount;
    }

    public void setHorizontalOffset(int x) {
        horizontalOffset = x;
    }

    /**
     * Negative values are ignored, so the previous limit is kept.
     */
    public void setProgressFactor(float progressFactor) {
        if (progressFactor < 0) {
            return;
        }
        this.progressFactor = progressFactor;
    }

    public void setPerItemOccupiedTime(long time) {
        perItemOccupiedTime = time;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // 如果没有item，直接返回
        // 跳过preLayout，preLayout主要用于支持动画
        if (getItemCount() <= 0 || state.isPreLayout()) {
            return;
        }

        int offsetY = 0;
        // Scraps every attached view so fillVisibleItems can rebuild the children from scratch.
        detachAndScrapAttachedViews(recycler);

        // measure 第一个item
        View itemView = recycler.getViewForPosition(0);
        measureChildWithMargins(itemView, 0, 0);

        int width = getDecoratedMeasuredWidth(itemView);
        int height = getDecoratedMeasuredHeight(itemView);

        // Every item takes item 0's measured width, which replaces the 40dp estimate for later
        // time conversions.
        itemWidth = width;
        if (width > 0) {
            // Example: factor 8.33 with 120 px items gives a limit of 999 px.
            maxHorizontalOffset = (int) (progressFactor * width);
        }

        // 保存第一个itemRect,itemRect应该提前保存起来
        itemRects = new SparseArray();
        // 方便后边操作
        Rect firstRect = new Rect(startOffset + getPaddingStart(),
                offsetY + getPaddingTop(),
                startOffset + width + getPaddingStart(),
                offsetY + height + getPaddingTop());
        int left = firstRect.left;
        int right = firstRect.right;

        for (int i = 0; i < getItemCount(); i++) {
            Rect rect = new Rect(left,
                    firstRect.top, right, firstRect.top + height);
            itemRects.put(i, rect);
            left = right;
            right += width;
        }
        // 将子item逐个的layout并显示在屏幕上
        fillVisibleItems(recycler, state);
    }

    /**
     * Clamps the scroll to 0 and maxHorizontalOffset and returns the distance actually moved, as
     * RecyclerView expects.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {

        // detach & scrap所有view
        detachAndScrapAttachedViews(recycler);

        if (getItemCount() == 0) {// Adapter为空数据，则直接复位totalOffset
            horizontalOffset = 0;
            dx = 0;
        }

        // 受边界影响，导致view需要移动的实际距离不再是dx
        int realOffset = dx; // 实际需要充recyclerView上滑出的距离
        if (dx < 0) { //右滑
            //边界判定
            if (horizontalOffset + dx < 0) {
                realOffset = -horizontalOffset;
            }
        }

        if (dx > 0) {
            int over = horizontalOffset - maxHorizontalOffset;
            Logger2.info("WaveLayoutManager", "dx " + dx
                    + " offset " + over
                    + " mMaxHorizontalOffset:" + maxHorizontalOffset);
            //边界判定
            if (horizontalOffset + dx - maxHorizontalOffset > 0) {
                realOffset = -over;
            }
        }
        // 放置子view Layout
        offsetChildrenHorizontal(-realOffset);
        horizontalOffset += realOffset;
        fillVisibleItems(recycler, state);

        Logger2.info("WaveLayoutManager", "dx " + realOffset + " mHorizontalOffset " + horizontalOffset);
        return realOffset;
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(HORIZONTAL);
    }

    /**
     * Smooth scrolls run at speedFactor ms per inch, which is speedFactor / densityDpi ms per
     * pixel; at 480 dpi that is about 0.104 ms per pixel.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            @Nullable
            public android.graphics.PointF computeScrollVectorForPosition(int targetPosition) {
                return WaveLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            // 返回：滑过1px时经历的时间(ms)
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return speedFactor / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

}
