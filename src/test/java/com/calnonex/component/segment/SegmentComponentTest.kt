/*
 * Runs segmentation with native graphics on a 40x40 grey photo holding a red 20x20 square. The
 * first test sets up the factory and the segment module by hand, because the class runs under a
 * plain Application, and calls simpleSegmentWithoutUI through the factory. The other two call a
 * new SegmentComponent directly for the ROI variant. settle pumps the main looper until a callback
 * has reported.
 */
package com.calnonex.component.segment

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.segment.KSizeLevel
import facefusion.FaceFusionResult2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SegmentComponentTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A grey photo with a red square subject at (10,10)-(30,30). */
    private fun photo() = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.GRAY)
        for (y in 10 until 30) for (x in 10 until 30) setPixel(x, y, Color.RED)
    }

    /** Lets the background segmentation finish and its result come back to the main thread. */
    private fun settle(done: () -> Boolean) {
        // At most 200 rounds advance the looper clock by up to 20 s and sleep up to 4 s of real
        // time; settle returns silently on timeout, leaving the asserts after it to catch a
        // failure.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun theSegmentModuleCutsTheSubjectOut() {
        // The plain Application set in Config does no module registration, so the factory and the
        // segment module are set up here.
        ComponentFactory.instance.initFactory(context)
        SegmentApplication().initModuleApp(context)
        val component = ComponentFactory.instance.segmentComponent!!
        assertTrue(component is SegmentComponent)
        var cut: Bitmap? = null
        var mask: Bitmap? = null
        var result: FaceFusionResult2? = null
        component.simpleSegmentWithoutUI(context, photo(), Color.BLACK, KSizeLevel.NONE, 0, false) { c, m, _, r ->
            cut = c; mask = m; result = r
        }
        settle { result != null }
        assertNotNull(result)
        // (20,20) lies inside the red square and keeps its colour, while (2,2) is background and
        // must be fully transparent.
        assertEquals(Color.RED, cut!!.getPixel(20, 20))
        assertEquals(0, Color.alpha(cut!!.getPixel(2, 2)))
        assertTrue(Color.alpha(mask!!.getPixel(20, 20)) > 0)
    }

    @Test
    fun theRoiSegmentIsCroppedToTheSubject() {
        var cut: Bitmap? = null
        SegmentComponent().simpleRoiSegmentWithoutUI(context, photo(), Color.BLACK, KSizeLevel.NONE, 0, false) { c, _, _, _ -> cut = c }
        settle { cut != null }
        // The square is 20 pixels wide, so a width in 16..32 allows some margin either way around
        // the subject.
        assertTrue(cut!!.width in 16..32)
        assertEquals(Color.RED, cut!!.getPixel(cut!!.width / 2, cut!!.height / 2))
    }

    @Test
    fun theRoiSegmentOfAPhotoWithNoSubjectStillAnswers() {
        var answered = false
        val plain = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // With no subject, the only check is that the callback still fires.
        SegmentComponent().simpleRoiSegmentWithoutUI(context, plain, Color.BLACK, KSizeLevel.NONE, 0, false) { _, _, _, _ -> answered = true }
        settle { answered }
        assertTrue(answered)
    }
}
