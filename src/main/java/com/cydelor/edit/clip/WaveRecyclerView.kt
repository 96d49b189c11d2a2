/*
 * Shows the clip waveform strip as a RecyclerView that, in right-to-left layouts, mirrors both the
 * drawing of its children and the x of incoming touches, so the strip behaves like the
 * left-to-right version. During each draw pass, drawChild records the width of the drawn children.
 * Draw then uses that width to shade everything outside a window five items wide that starts just
 * past the start margin, and marks both window edges with vertical lines. The mRtlFlipped flag
 * ties dispatchDraw, drawChild, invalidate and requestLayout together so the horizontal flip is
 * applied once per pass. syncWaveState pulls offsets and rects from an attached WaveLayoutManager,
 * so it only has an effect after setLayoutManager has received one.
 */
package com.cydelor.edit.clip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.ScreenUtils
import com.cydelor.edit.ColorRes

class WaveRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    companion object {
        private const val TAG = "WaveRecyclerView"
    }

    /**
     * Leading and trailing rects copied from the layout manager by syncWaveState; they stay null
     * until that call runs with a WaveLayoutManager attached.
     */
    private var waveMaskRect: Rect? = null

    private var waveMaxMaskRect: Rect? = null

    /**
     * Scroll offset and maximum offset from the layout manager, converted to float; draw reports
     * them in its log line.
     */
    private var horizontalOffset = 0f
    private var mMaxStopScrollOffset = 0f
    /**
     * Set only when setLayoutManager receives a WaveLayoutManager; setting any other kind of
     * manager keeps the previous reference.
     */
    private var mWaveLayoutManager: WaveLayoutManager? = null
    /**
     * Width of the last child drawn; while it is 0 (no child drawn yet, or an empty adapter) draw
     * paints no mask or lines.
     */
    private var mItemWidth = 0
    private var mStartMargin = 0
    private var mWaveLineHeight = 0
    /**
     * True once the canvas has been mirrored in the current draw pass.
     */
    private var mRtlFlipped = false

    private val mMaskPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.let { ContextCompat.getColor(it, ColorRes.waveMask) }
            style = Paint.Style.FILL
            isFilterBitmap = true
        }
    }

    private val mMaskMaxPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.let { ContextCompat.getColor(it, ColorRes.waveMaskMax) }
            style = Paint.Style.FILL
            isFilterBitmap = true
        }
    }

    private val mWhitePaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.let { ContextCompat.getColor(it, ColorRes.waveLine) }
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = DensityUtils.dpToPx(context, 1f).toFloat()
        }
    }

    init {
        initSizes()
    }

    private fun initSizes() {
        mStartMargin = DensityUtils.dpToPx(context, 40f)
        mWaveLineHeight = DensityUtils.dpToPx(context, 70f)
    }

    /**
     * Does nothing when no WaveLayoutManager has been set, so the previous values remain.
     */
    fun syncWaveState() {
        mWaveLayoutManager?.let {
            waveMaskRect = it.leadingRect
            waveMaxMaskRect = it.trailingRect
            horizontalOffset = it.scrollOffset.toFloat()
            mMaxStopScrollOffset = it.maxOffset.toFloat()
        }
    }

    override fun setLayoutManager(layout: LayoutManager?) {
        super.setLayoutManager(layout)
        if (layout is WaveLayoutManager) {
            mWaveLayoutManager = layout
        }
    }

    override fun computeHorizontalScrollOffset(): Int {
        return super.computeHorizontalScrollOffset()
    }


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // In RTL the drawing is mirrored, so the touch x is mirrored too
        if (ScreenUtils.isRtl(context)) {
            // Example: in a view 1000 px wide, a touch at x 100 reaches the children at x 900.
            ev.setLocation((width - ev.x), ev.y)
        }
        // A disabled view returns false, so the event is neither consumed nor passed to children.
        return if (!isEnabled) false else super.dispatchTouchEvent(ev)
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // Flip the canvas horizontally once per pass in RTL
        if (ScreenUtils.isRtl(context) && !mRtlFlipped) {
            // Translating and then scaling by -1 maps x to width minus x, so a child at x 100 in a
            // 1000 px view is drawn at 900.
            canvas.translate(width.toFloat(), 0f)
            canvas.scale(-1f, 1f)
            mRtlFlipped = true
        }
        val more = super.drawChild(canvas, child, drawingTime)
        if (adapter != null) {
            if (adapter!!.itemCount != 0) {
                mItemWidth = child.width
            }
        }
        return more
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Cleared before the children are drawn, so the first drawChild of this pass flips the
        // canvas again.
        mRtlFlipped = false
        super.dispatchDraw(canvas)
    }

    override fun draw(c: Canvas) {
        super.draw(c)
        if (adapter != null) {
            if (adapter!!.itemCount != 0) {
                if (mItemWidth != 0) {
                    // Example at density 2 with 30 px items: left is 80 + 2 = 82 and right is 82 +
                    // 150 = 232, so the masks cover 0 to 81 and 231 to the width, and the 140 px
                    // lines sit at x 81 and 231.
                    val left =
                        mStartMargin.toFloat() + DensityUtils.dpToPx(context, 1f)
                    val right = left + (mItemWidth * 5).toFloat()
                    c.drawRect(0f, 0f, left - 1, height.toFloat(), mMaskPaint)
                    c.drawRect(right - 1, 0f, width.toFloat(), height.toFloat(), mMaskPaint)
                    Log.e(
                        TAG,
                        "drawChild: horioffset=$horizontalOffset mMaxStopScrollOffset=$mMaxStopScrollOffset"
                    )
                    c.drawLine(
                        left - 1,
                        0f,
                        left - 1,
                        mWaveLineHeight.toFloat(),
                        mWhitePaint
                    )
                    c.drawLine(
                        right - 1,
                        0f,
                        right - 1,
                        mWaveLineHeight.toFloat(),
                        mWhitePaint
                    )
                }
            }
        }
    }

    override fun invalidate() {
        // Clearing the flag in RTL lets the next draw pass mirror the canvas again.
        if (ScreenUtils.isRtl(context)) {
            mRtlFlipped = false
        }
        super.invalidate()
    }

    override fun offsetLeftAndRight(offset: Int) {
        // The offset is negated, so a request to move by +10 moves the view 10 px to the left.
        super.offsetLeftAndRight(-offset)
    }

    override fun requestLayout() {
        if (ScreenUtils.isRtl(context)) {
            mRtlFlipped = false
        }
        super.requestLayout()
    }
}
