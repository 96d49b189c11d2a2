/*
 * Checks that VerticalScrollImageView keeps a picture shorter than itself drawn from the top after
 * a downward drag. Native graphics mode makes the drawn canvas hold real pixels.
 */
package com.cydelor.store.ui.wideget

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VerticalScrollImageViewTest {

    /** A picture shorter than the view, dragged down: it stays drawn from the view's top. */
    @Test
    fun aShortPictureDraggedStaysAtTheTop() {
        val view = VerticalScrollImageView(RuntimeEnvironment.getApplication())
        view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        // The view is 100x100 and the picture 100x50, so the picture fills only the upper half
        // when drawn from the top.
        view.layout(0, 0, 100, 100)
        // A down, move and up sequence drags the picture 10 pixels down, from y=40 to y=50.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 50f, MotionEvent.ACTION_UP to 50f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))
        }
        val drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Row 10 lies within the picture's 50 rows, so it must still be red.
        assertEquals(Color.RED, drawn.getPixel(50, 10))
    }
}
