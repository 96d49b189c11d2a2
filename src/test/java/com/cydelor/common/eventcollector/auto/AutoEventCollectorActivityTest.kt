/*
 * Checks that a tap on a view inside an AutoEventCollectorActivity is logged through the Facebook
 * AppEventsLogger with a name built from the view. The expected name follows from the button's
 * fields: tag "auto_share", text "OK" and id 7 give "share_OK_7".
 */
package com.cydelor.common.eventcollector.auto

import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import com.cydelor.base.UniversalTrackerConfig
import com.cydelor.moblie.universal_track.UniversalTracker
import com.facebook.appevents.AppEventsLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import picture.editor.pictureeditor.pics.fx.R

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoEventCollectorActivityTest {
    /** A screen with one button tagged with the event name "share". */
    class Screen : AutoEventCollectorActivity() {
        lateinit var button: Button
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            button = Button(this).apply { text = "OK"; id = 7; tag = "auto_share" }
            setContentView(button)
        }
    }

    @Test
    fun aTapOnATaggedViewLogsItsEventName() {
        // The tracker is set up before the screen is built, so it is ready when the tap arrives.
        UniversalTracker.getInstance().init(UniversalTrackerConfig.create(RuntimeEnvironment.getApplication(), true))
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        // Finds the button's centre in screen coordinates, so the activity routes the touch to the
        // button.
        val at = IntArray(2).also { screen.button.getLocationOnScreen(it) }
        val x = at[0] + screen.button.width / 2f
        val y = at[1] + screen.button.height / 2f
        val time = SystemClock.uptimeMillis()
        // A DOWN then an UP at the same point and time make one tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            screen.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        assertEquals("share_OK_7", AppEventsLogger.getLoggedEvents().last().name)
    }
}
