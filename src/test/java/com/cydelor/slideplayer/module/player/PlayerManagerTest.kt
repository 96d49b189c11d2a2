/*
 * Tests the player manager obtained from ComponentFactory. setUp initialises the factory and both
 * module apps, writes a compose.json for a 64x96, 2000 ms template and attaches a PlayerView. It
 * records every preview callback as a string in events, assigns a red PNG to layer "1" and loads
 * the resources. That order matters: playerComponent is read with !! only after the factory and
 * modules are initialised, and loadRes follows the element config.
 */
package com.cydelor.slideplayer.module.player

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.player.IPlayerManager
import com.calnonex.component.base.component.player.IPreviewCallback
import com.calnonex.component.base.component.static_edit.TriggerBean
import com.cydelor.base.bean.StaticElement
import com.cydelor.slideplayer.module.transform.TransformApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import slide.SlideView
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The template directory is created at construction, so photo() and compose.json can write
     * into it.
     */
    private val dir = File(app.cacheDir, "template").apply { mkdirs() }
    private val events = mutableListOf<String>()
    private lateinit var view: PlayerView
    private lateinit var manager: IPlayerManager

    /**
     * Writes a 32x32 PNG of one colour and returns its path.
     */
    private fun photo(name: String, color: Int) = File(dir, name).apply {
        val bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    @Before
    fun setUp() {
        ComponentFactory.instance.initFactory(app)
        PlayerApplication().initModuleApp(app)
        TransformApplication().initModuleApp(app)
        File(dir, "compose.json").writeText("""{"width":64,"height":96,"duration":2000}""")
        view = PlayerView(app)
        // Both !! assertions fail fast if module registration did not provide a player component.
        manager = ComponentFactory.instance.playerComponent!!.newPlayerManager()!!
        manager.init(app)
        manager.setPlayerView(view)
        manager.setPreviewCallback(object : IPreviewCallback {
            override fun onSlideLoadResReady() { events += "loaded" }
            override fun onSlidePlay() { events += "play" }
            override fun onSlideResume() { events += "resume" }
            override fun onSlidePause() { events += "pause" }
            override fun onSlideStop() { events += "stop" }
        })
        // Layer id "1" is the id the test later expects getLayerIds(1) to report.
        val elements = listOf(StaticElement().apply { setLayerId("1"); localImageTargetPath = photo("a.png", Color.RED) })
        manager.setMelleZaConfig(elements, TriggerBean())
        manager.loadRes(dir.path, "compose.json", true)
    }

    @Test
    fun previewsTheTemplateWithTheGivenPhoto() {
        // The duration comes from the compose.json written in setUp.
        assertEquals(2000L, manager.getSlideDuration())
        assertEquals(listOf(1), manager.getSlideInfo()!!.getLayerIds(1))
        manager.startPreview()
        // The sleep lets playback start off the main thread before the main looper is drained for
        // the callbacks.
        Thread.sleep(120)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(events.containsAll(listOf("loaded", "play")))
        // Compares against the status value 100 that the manager reports once playing.
        assertTrue(manager.getStatus() == 100)
        // The frame width 64 comes from the template, not the 32-pixel photo.
        val frame = (view.getChildAt(0) as SlideView).currentFrame()!!
        assertEquals(64, frame.width)
        manager.onPlayControllerPause()
        shadowOf(Looper.getMainLooper()).idle()
        // Pausing must make "pause" the most recent event.
        assertEquals("pause", events.last())
    }

    @Test
    fun unsupportedExportTypeIsRefused() {
        // A .gif output path makes startExport throw IllegalArgumentException rather than start an
        // export.
        val refused = runCatching { manager.startExport(File(dir, "x.gif").path) }.exceptionOrNull()
        assertTrue(refused is IllegalArgumentException)
    }
}
