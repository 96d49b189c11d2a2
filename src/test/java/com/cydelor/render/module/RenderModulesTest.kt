/*
 * Robolectric tests run each render component's headless path: the component gets a FrameLayout
 * attached to a shown Activity, a solid-colour 40x30 photo and a filter, and returns its output
 * bitmap through a callback. Each test captures that bitmap in a local var, then calls settle() to
 * run the main-looper work that delivers it. Asserting before settle() would see null. Most tests
 * share assertChanged, which compares the result's width and the pixel at (5,5) against the
 * source. Retro and neon check only that the centre pixel is not fully transparent, and dispersion
 * checks alpha at (0,0).
 */
package com.cydelor.render.module

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.os.Looper
import android.widget.FrameLayout
import com.calnonex.component.base.component.splitcolors.ISplitColorsCallback
import com.calnonex.component.base.component.splitcolors.ISplitColorsConfig
import com.calnonex.component.base.res.Res
import com.cydelor.mediabridgelib.bean.Filter
import com.cydelor.render.module.beauty.BeautyComponent
import com.cydelor.render.module.dispersion.DispersionComponent
import com.cydelor.render.module.filter.FilterComponent
import com.cydelor.render.module.makeup.MakeupComponent
import com.cydelor.render.module.multiexp.MultiexpComponent
import com.cydelor.render.module.neon.NeonComponent
import com.cydelor.render.module.retro.RetroComponent
import com.cydelor.render.module.sketch.SketchComponent
import com.cydelor.render.module.splitcolors.SplitColorsComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Each render module applies its effect to a photo without a screen, through the render engine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RenderModulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A single solid colour means a change at any one sampled pixel shows the effect was applied.
     * JUnit builds a new test instance per method, so each test gets its own bitmap.
     */
    private val photo: Bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.rgb(40, 120, 200))
    }
    /**
     * A filter built from an asset path, shared by every test that needs one.
     */
    private val filter = Filter(context, "filters/warm")

    /**
     * Advances the main looper by two seconds of virtual time, so posted and delayed render
     * callbacks run before the assertions.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * The activity is created and set up so that containers from layout() are attached to a
     * window.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The one-pixel container the render views go into, on a shown screen. */
    private fun layout() = FrameLayout(activity).also { activity.setContentView(it) }

    /**
     * Requires a non-null result with the source's width whose pixel at (5,5) differs from the
     * source's. Height is not compared.
     */
    private fun assertChanged(result: Bitmap?) {
        assertNotNull(result)
        assertEquals(photo.width, result!!.width)
        assertNotEquals(photo.getPixel(5, 5), result.getPixel(5, 5))
    }

    @Test
    fun filterTonesThePhotoOnceItsRendererIsReady() {
        val component = FilterComponent()
        component.setEffectConfig(layout(), false)
        var result: Bitmap? = null
        component.handleFilterWithoutUI(false, filter, photo, 0.8f) { result = it }
        settle()
        assertChanged(result)
        // The source bitmap keeps its colour at (5,5), so the changed pixels belong to a separate
        // output bitmap.
        assertEquals(Color.rgb(40, 120, 200), photo.getPixel(5, 5))
    }

    @Test
    fun beautyBrightensTheFace() {
        var result: Bitmap? = null
        BeautyComponent().handleBeautyWithoutUI(layout(), false, photo, 0.8f, 0.5f) { result = it }
        settle()
        assertChanged(result)
        // The source red channel is 40, so a larger red value in the output shows brightening.
        assertEquals(true, Color.red(result!!.getPixel(5, 5)) > 40)
    }

    @Test
    fun multiExposureRendersTheFilter() {
        val component = MultiexpComponent()
        component.setEffectConfig(layout(), false, photo)
        var result: Bitmap? = null
        component.handleMultiExpWithoutUI(filter, photo, 1f, null, null) { result = it }
        settle()
        assertChanged(result)
    }

    @Test
    fun splitColorsRendersTheFilter() {
        val component = SplitColorsComponent()
        component.setEffectConfig(layout(), false, photo)
        var result: Bitmap? = null
        // Adjustments are passed as name-to-value pairs.
        component.handleSplitColorsWithoutUI(filter, photo, 1f, listOf("hue" to 0.5f), null) { result = it }
        settle()
        assertChanged(result)
    }

    @Test
    fun splitColorsRendersEveryQueuedPhotoBeforeItFinishes() {
        val component = SplitColorsComponent()
        var finished = 0
        component.setEffectCallback(object : ISplitColorsCallback {
            override fun conditionReady() {}
            override fun startHandleEffect() {}
            override fun finishHandleEffect() { finished++ }
            override fun saveResultListener(config: ISplitColorsConfig) {}
            override fun cancelListener() {}
        })
        component.setEffectConfig(layout(), false, photo)
        val last = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)
        // Parallel lists with one entry per queued photo: filters, strengths, adjustment lists and
        // nullable last arguments.
        component.setSourceData(listOf(photo, last), listOf(filter, filter), listOf(1f, 1f), listOf(emptyList(), emptyList()), listOf(null, null))
        var result: Bitmap? = null
        component.getResult { result = it }
        settle()
        // the last photo of the queue is the one rendered when it reports done
        assertEquals(1, finished)
        // The 20-pixel width matches the second, last queued bitmap rather than the 40-pixel
        // photo.
        assertEquals(20, result!!.width)
    }

    @Test
    fun sketchBlendsItsTextureOverThePhoto() {
        val component = SketchComponent()
        val texture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        component.setEffectConfig(layout(), false, photo, texture, false)
        var result: Bitmap? = null
        // A nine-element array of zeros is passed as the last float argument.
        component.handleSketchWithoutUI(filter, photo, texture, 0.5f, FloatArray(9)) { result = it }
        settle()
        assertChanged(result)
    }

    @Test
    fun retroDrawsThePhotoThroughItsFilter() {
        val component = RetroComponent()
        component.setEffectConfig(layout(), false, photo)
        var result: Bitmap? = null
        component.handleRetroWithoutUI(filter, photo, 1f, FloatArray(9)) { result = it }
        settle()
        assertNotNull(result)
        // Only checks that the centre pixel is not fully transparent, not that it differs from the
        // source.
        assertNotEquals(0, Color.alpha(result!!.getPixel(result!!.width / 2, result!!.height / 2)))
    }

    @Test
    fun neonDrawsThePhotoThroughItsFilter() {
        val component = NeonComponent()
        component.setEffectConfig(layout(), false, photo)
        var result: Bitmap? = null
        component.handleNeonWithoutUI(filter, photo, 1f, FloatArray(9), null) { result = it }
        settle()
        assertNotNull(result)
        assertNotEquals(0, Color.alpha(result!!.getPixel(result!!.width / 2, result!!.height / 2)))
    }

    @Test
    fun makeupTintsByThePartsStrength() {
        var result: Bitmap? = null
        // Strength is given as 80f here, unlike the fractional strengths passed to the other
        // components.
        MakeupComponent().handleMakeupWithoutUI(layout(), false, Res("lip01", "makeup/lip01", "lipstick"), photo, 80f) { result = it }
        settle()
        assertChanged(result)
    }

    @Test
    fun dispersionFadesTheSubject() {
        val component = DispersionComponent()
        // Dispersion takes a config object from the splitcolors package rather than separate
        // layout and photo arguments.
        component.setEffectConfig(com.cydelor.render.module.splitcolors.OnePixelEffectConfig(layout(), false, photo))
        val mask = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // The all-white mask covers the whole photo.
        component.setSourceData(photo, mask, null, photo, 1f, 1f, 1f, 1, PointF(0.5f, 0.5f), false)
        // The looper runs once after setSourceData, so its queued work is done before getResult is
        // asked.
        settle()
        var result: Bitmap? = null
        component.getResult { result = it }
        settle()
        assertNotNull(result)
        // An alpha below 255 at the corner shows the subject was faded.
        assertEquals(true, Color.alpha(result!!.getPixel(0, 0)) < 255)
    }
}
