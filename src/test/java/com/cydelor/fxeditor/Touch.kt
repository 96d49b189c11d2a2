package com.cydelor.fxeditor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The real time of the last [touch]: the editors' buttons drop a tap within 500 ms of the one before (AppUtil, the views' own guards). */
private var lastTouch = 0L

/**
 * A finger's tap: down and up dispatched on the window at the view's centre, after a layout pass at the screen's
 * size, so it reaches the view only if it shows there on top. It first waits out what is left of 500 ms since the last.
 */
fun touch(activity: Activity, view: View) {
    view.requestLayout()
    val decor = laidOut(activity)
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    assertTrue("shown: $view", view.isShown && view.width > 0 && view.height > 0)
    Thread.sleep(maxOf(0, lastTouch + 500 - System.currentTimeMillis()))
    val time = SystemClock.uptimeMillis()
    for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
    }
    // the click itself runs in idle(), posted by the view on the finger's lift
    shadowOf(Looper.getMainLooper()).idle()
    lastTouch = System.currentTimeMillis()
}

/** The window laid out at the screen's size, as [touch] lays it out. */
private fun laidOut(activity: Activity): View {
    val decor = activity.window.decorView
    val screen = activity.resources.displayMetrics
    decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY))
    decor.layout(0, 0, screen.widthPixels, screen.heightPixels)
    return decor
}

/**
 * A finger's stroke on the window through the points (window pixels): down at the first, a move to each next, up at
 * the last; the window is drawn after each, as the phone draws a frame between a finger's moves.
 */
fun stroke(activity: Activity, vararg points: Pair<Float, Float>) {
    val decor = laidOut(activity)
    val frame = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
    val time = SystemClock.uptimeMillis()
    for ((i, p) in (points.toList() + points.last()).withIndex()) {
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.size) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20L, action, p.first, p.second, 0))
        decor.draw(frame)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The screen as drawn: the window laid out and drawn into a bitmap. */
fun screen(activity: Activity): Bitmap {
    val decor = laidOut(activity)
    return Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
}
