/*
 * A RecyclerView that intercepts a drag only along an axis its layout manager can scroll. Moves
 * that are mainly along the other axis are left uncaptured, so an enclosing scroller can take
 * them. It records the tracked pointer and its start point on down events. On a move it compares
 * the offsets from that point with touchSlop, and setScrollingTouchSlop keeps that slop in step
 * with the base class.
 */
package com.cydelor.home.main.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.common.utils.Logger2
import kotlin.math.abs

private const val TAG = "RecyclerViewAtViewPager2"

class RecyclerViewAtViewPager2 : RecyclerView {

    private var touchSlop: Int = ViewConfiguration.get(this.context).scaledTouchSlop
    private var pointerId = 0
    private var downX = 0
    private var downY = 0

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // This throws if no layout manager has been set.
        val layoutManager = layoutManager!!
        val canScrollVertically = layoutManager.canScrollVertically()
        val action = e.actionMasked
        val actionIndex = e.actionIndex

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // Adding .5f before truncating rounds the coordinate to the nearest pixel.
                pointerId = e.getPointerId(0)
                downX = (e.x + .5f).toInt()
                downY = (e.y + .5f).toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = e.findPointerIndex(pointerId)
                // If the tracked pointer is gone, the event is not intercepted.
                if (pointerIndex < 0) {
                    Logger2.log(TAG, "Error and get skipped")
                    return false
                }
                val x = (e.getX(pointerIndex) + .5f).toInt()
                val y = (e.getY(pointerIndex) + .5f).toInt()
                // Once the list is already dragging, the move goes straight to the base class
                // below.
                if (scrollState != SCROLL_STATE_DRAGGING) {
                    val dx = x - downX
                    val dy = y - downY
                    // Example: in a horizontal list with a slop of 8, dx=20 and dy=5 qualify. dx=5
                    // and dy=20 do not, so the move is left for the parent.
                    val scrollX = this.layoutManager?.canScrollHorizontally() == true
                            && abs(dx) > touchSlop && abs(dx) > abs(dy)
                    val scrollY = this.layoutManager?.canScrollVertically() == true
                            && abs(dy) > touchSlop && abs(dy) > abs(dx)
                    // Even on a qualifying axis, the base class still has to agree to intercept.
                    return (scrollY || scrollX) && super.onInterceptTouchEvent(
                        e
                    )
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger becomes the tracked pointer, and its position becomes the new
                // start point.
                pointerId = e.getPointerId(actionIndex)
                downX = (e.getX(actionIndex) + .5f).toInt()
                downY = (e.getY(actionIndex) + .5f).toInt()
            }
        }

        return super.onInterceptTouchEvent(e)
    }

    /**
     * Only the two standard constants change touchSlop. Other values are logged but still passed
     * to the base class.
     */
    override fun setScrollingTouchSlop(slopConstant: Int) {
        when (slopConstant) {
            TOUCH_SLOP_DEFAULT -> this.touchSlop = ViewConfiguration.get(this.context).scaledTouchSlop
            TOUCH_SLOP_PAGING -> this.touchSlop = ViewConfiguration.get(this.context).scaledPagingTouchSlop
            else -> Logger2.log(TAG, "setScrollingTouchSlop: invalid argument")
        }
        super.setScrollingTouchSlop(slopConstant)
    }

}
