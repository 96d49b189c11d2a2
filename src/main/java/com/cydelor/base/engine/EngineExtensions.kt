package com.cydelor.base.engine

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** [color] with its alpha multiplied by [factor]. */
fun adjustAlpha(color: Int, factor: Float): Int =
    Color.argb((Color.alpha(color) * factor).toInt(), Color.red(color), Color.green(color), Color.blue(color))

/** This colour with its alpha multiplied by [factor]. */
fun Int.withAlpha(factor: Float): Int = adjustAlpha(this, factor)

fun Int.alphaColor(factor: Float): Int = adjustAlpha(this, factor)

fun Activity.isActivityAlive(): Boolean = !isFinishing && !isDestroyed

/** An item decoration that lets [offsets] set each item's offsets from its adapter position. */
fun RecyclerView.buildItemDecoration(offsets: (Rect, Int) -> Unit): RecyclerView.ItemDecoration =
    object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            offsets(outRect, parent.getChildAdapterPosition(view))
        }
    }

/** Dims the view while it is pressed; returns the view. */
fun <T : View> T.addClickEffect(): T {
    setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.alpha = 0.6f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
        }
        false
    }
    return this
}

fun <T : View> T.attachPressEffect(): T = addClickEffect()

fun <T : View> T.withPressEffect(): T = addClickEffect()

fun <T : View> T.clickTarget(): T = addClickEffect()

fun RecyclerView.itemDecoration(offsets: (Rect, Int) -> Unit): RecyclerView.ItemDecoration = buildItemDecoration(offsets)

/** Dims [view] while it is pressed, as buttons do; returns the view for chaining. */
fun <T : View> addTouchEffect(view: T): T = view.addClickEffect()
