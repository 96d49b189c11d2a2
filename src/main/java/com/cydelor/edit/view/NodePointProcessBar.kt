/*
 * Draws a row of evenly spaced nodes with a label under each, joined by a line; the nodes up to
 * selectedIndex and the line to it take the reached colour. setData sets the labels and selects
 * the highest reached index that fits them. A released tap moves the selection to the node nearest
 * the touch's x and reports it to the listener. nodeX places nodes for both drawing and
 * hit-testing, so taps match what is drawn.
 */
package com.cydelor.edit.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import picture.editor.pictureeditor.pics.fx.R

/**
 * A line of labelled nodes, like a stepped progress bar: the nodes up to the chosen one are drawn
 * reached. [setData] gives the labels and the nodes reached at first (the chosen node is the last
 * of them); a tap picks the nearest node and tells the node click listener.
 */
class NodePointProcessBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    interface OnNodeClickListener {
        fun onNodeClick(index: Int)
    }

    private val density = resources.displayMetrics.density
    private val reachedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ai_node_reached)
        strokeWidth = 3 * density
    }
    private val pendingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ai_node_pending)
        strokeWidth = 3 * density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ai_text)
        textSize = 12 * density
        textAlign = Paint.Align.CENTER
    }
    private var labels: List<String> = emptyList()
    private var listener: OnNodeClickListener? = null

    /** The chosen node, -1 when none. */
    var selectedIndex = -1
        private set

    fun setData(labels: List<String>, reached: Set<Int>) {
        this.labels = labels
        // Reached indexes outside the labels are dropped: with 3 labels, {0, 1, 5} selects 1, and
        // an empty set selects -1.
        selectedIndex = reached.filter { it in labels.indices }.maxOrNull() ?: -1
        invalidate()
    }

    fun setNodeClickListener(listener: OnNodeClickListener?) {
        this.listener = listener
    }

    private fun nodeX(index: Int): Float {
        val radius = 8 * density
        // A single node sits at the centre, which also keeps the division below from dividing by
        // zero.
        if (labels.size < 2) return width / 2f
        // Nodes span the width inset by the radius so the end circles aren't cut off; width 216,
        // radius 8 and 3 labels give x = 8, 108 and 208.
        return radius + (width - 2 * radius) * index / (labels.size - 1)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (labels.isEmpty()) return false
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            // Only ACTION_UP selects; the node nearest by horizontal distance wins, and a tie goes
            // to the lower index.
            val index = labels.indices.minByOrNull { Math.abs(nodeX(it) - event.x) } ?: return true
            selectedIndex = index
            invalidate()
            listener?.onNodeClick(index)
        }
        // Returning true on the down event keeps the later events, up included, coming to this
        // view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        if (labels.isEmpty()) return
        val y = height / 3f
        val radius = 8 * density
        canvas.drawLine(nodeX(0), y, nodeX(labels.size - 1), y, pendingPaint)
        // The reached segment is drawn over the pending line, from the first node to the selected
        // one.
        if (selectedIndex > 0) canvas.drawLine(nodeX(0), y, nodeX(selectedIndex), y, reachedPaint)
        labels.forEachIndexed { i, label ->
            val paint = if (i <= selectedIndex) reachedPaint else pendingPaint
            // The selected node is drawn at the full radius and the others at half of it.
            canvas.drawCircle(nodeX(i), y, if (i == selectedIndex) radius else radius / 2, paint)
            // Labels sit at the bottom edge, raised by the descent so that descenders stay inside
            // the view.
            canvas.drawText(label, nodeX(i), height - textPaint.descent(), textPaint)
        }
    }
}
