/*
 * setAdapter builds one child per adapter item and wires its click to that item's position.
 * onMeasure walks the children in order, starts a new row when the next child would pass the
 * content width, and hides every child past maxLines. onLayout repeats the same wrap walk over the
 * children still visible, so it depends on the visibility that onMeasure set.
 */
package com.cydelor.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * Lays out the views of its adapter left to right, wrapping into at most [maxLines] rows; a tap
 * on a tag reports its position.
 */
class TagLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    interface OnTagItemSelectedListener {
        fun onTagClick(position: Int)
    }

    var maxLines = Int.MAX_VALUE
    private var tagAdapter: BaseAdapter? = null
    var adapter: BaseAdapter?
        get() = tagAdapter
        /**
         * The JVM name avoids a clash with the explicit setAdapter function, which has the same
         * signature.
         */
        @JvmName("assignAdapter") set(value) = setAdapter(value)
    private var observer: TagLayoutObserver? = null
    private var listener: OnTagItemSelectedListener? = null
    /**
     * This is 8 dp in pixels, for example 16 px at density 2. It is used both between tags and
     * between rows.
     */
    private val spacing = (8 * resources.displayMetrics.density).toInt()

    fun setAdapter(adapter: BaseAdapter?) {
        // The observer moves only when the adapter object changes, so passing the same adapter
        // again does not register it twice.
        if (tagAdapter !== adapter) {
            observer?.let { tagAdapter?.unregisterDataSetObserver(it) }
            tagAdapter = adapter
            observer = adapter?.let { a -> TagLayoutObserver(this).also { a.registerDataSetObserver(it) } }
        }
        // Views are rebuilt on every call and never reused, since getView always gets null for the
        // view to convert.
        removeAllViews()
        val a = adapter ?: return
        for (i in 0 until a.count) {
            val view = a.getView(i, null, this)
            // Each listener captures its own index i, so a tap reports the adapter position of the
            // tag at tap time.
            view.setOnClickListener { listener?.onTagClick(i) }
            addView(view)
        }
    }

    fun setOnTagItemSelectedListener(listener: OnTagItemSelectedListener?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var lines = 1
        var lineHeight = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // The x > 0 test keeps the first child of a row on that row even when it is wider than
            // the content width.
            if (x > 0 && x + child.measuredWidth > width) {
                lines++
                if (lines <= maxLines) {
                    height += lineHeight + spacing
                    lineHeight = 0
                }
                x = 0
            }
            // This GONE state is what makes onLayout skip the hidden tags.
            child.visibility = if (lines > maxLines) GONE else VISIBLE
            // x includes the spacing after each child, so the wrap test counts the gap in front of
            // the next tag.
            x += child.measuredWidth + spacing
            if (lines <= maxLines) lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
        // The last row is added without trailing spacing.
        height += lineHeight
        // The width is always the full spec size, even under wrap_content.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height + paddingTop + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l - paddingLeft - paddingRight
        var x = 0
        var y = paddingTop
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Skipping GONE children keeps the rows the same as those that onMeasure counted.
            if (child.visibility == GONE) continue
            if (x > 0 && x + child.measuredWidth > width) {
                y += lineHeight + spacing
                x = 0
                lineHeight = 0
            }
            child.layout(paddingLeft + x, y, paddingLeft + x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + spacing
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
    }
}
