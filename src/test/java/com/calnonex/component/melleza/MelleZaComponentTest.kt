/*
 * Exercises the MelleZaComponent taken from ComponentFactory on a small template written to a
 * temporary folder: a background image layer and one editable media layer, m1, whose actions and
 * any extra layers are spliced in per test. load writes layout.json and bg.png, installs a
 * callback, sets the config and waits for conditionReady. Tests then put photos into the m1 cell,
 * run actions through autoProcessEffect or retryActions, and inspect results, params and views.
 * Cloud tests point the component at an AiCloudServer and are stopped in finally. waitFor polls
 * with a 60 s limit while advancing the main looper's clock.
 */
package com.calnonex.component.melleza

import aicloud.AiCloudServer
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.BitmapType
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.melleza.bean.MelleZaConfig
import com.calnonex.component.melleza.extension.LayerPathResolver
import com.calnonex.component.melleza.maneger.AiTaskManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A static template through the component the app's start put into the factory. */
@RunWith(RobolectricTestRunner::class)
class MelleZaComponentTest {
    /**
     * A new folder per test holds the layout and images, so tests never read each other's files.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * ACTIONS and EXTRA are replaced in load; m1 is the only layer marked editbale, which matches
     * getEditableMediaId returning just m1 in the first test.
     */
    private val layout = """
        {"canvas_size":"{720,1280}","layers":[
          {"id":"bg","type":"image","path":"bg.png","constraints":[0,0,0,0]},
          {"id":"m1","type":"media","editbale":1,"constraints":[0.1,0.1,0.1,0.1],"actions":ACTIONS}EXTRA
        ]}
    """.trimIndent()

    /**
     * Writes a 64x64 PNG filled with color plus a 32x32 red square covering 16..47 on both axes,
     * so pixel (0,0) always shows the fill colour and the middle shows red.
     */
    private fun png(file: File, color: Int): File {
        val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(color)
        for (x in 16 until 48) for (y in 16 until 48) bmp.setPixel(x, y, Color.RED)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * The timeout check runs before each round, so a condition that is already true returns
     * without touching the looper, and a failure names the step that stalled.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // the fake clock moves on too, so a cloud task's delayed status queries run
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            // The real sleep gives worker threads and the cloud server time to progress between
            // looper steps.
            Thread.sleep(20)
        }
    }

    // extra: more layers, each starting with a comma
    private fun load(actions: String, extra: String = ""): MelleZaComponent {
        val context = RuntimeEnvironment.getApplication()
        val dir = tmp.newFolder()
        // With ACTIONS as [] and EXTRA empty, m1 has no actions and the template has just the two
        // layers bg and m1.
        File(dir, "layout.json").writeText(layout.replace("ACTIONS", actions).replace("EXTRA", extra))
        png(File(dir, "bg.png"), Color.BLUE)
        // ComponentFactoryTest shows the factory handing back EmptyMelleZaComponent when the
        // module's component is null; this cast would then throw, so it needs the module
        // registered at start.
        val component = ComponentFactory.instance.melleZaComponent as MelleZaComponent
        var ready = false
        // The callback is installed before setConfig, so a conditionReady raised while the config
        // is applied is still seen by the loop that waits for it.
        component.setCallback(object : IMelleZaCallback {
            override fun startHandleEffect() {}
            override fun finishHandleEffect() {}
            override fun deleteCellImg(tag: String?) {}
            override fun editAbleMediaLayerClicked(tag: String?) {}
            override fun clickEmptyCellToAddImg(tag: String?) {}
            override fun finisSwapLayers(tag1: String, tag2: String) {}
            override fun conditionReady() {
                ready = true
            }
        })
        // The 720x1280 size matches the layout's canvas_size; template id t1, layer m1 and userid
        // u1 make up the task key t1m1_u1 that the cancel test looks up.
        component.setConfig(MelleZaConfig(context, dir.absolutePath, false, "t1", 720f, 1280f).apply { userid = "u1" })
        waitFor("the template") { ready }
        return component
    }

    @Test
    fun aTemplateLoadsItsCellTakesAPhotoAndItsActionRunsAndIsRetried() {
        val component = load("""[{"type":"segment"}]""")
        assertEquals(listOf("bg", "m1"), component.getLayers().map { it.id })
        assertEquals(listOf("m1"), component.getEditableMediaId())

        // the media layer has no photo yet: its action fails
        var done: Boolean? = null
        component.autoProcessEffect { done = it }
        waitFor("the actions") { done != null }
        val first = component.getLayerActionsResultList("m1")
        assertEquals(1, first.size)
        assertFalse(first[0].success)

        // the cell takes a photo; the failed action runs again and succeeds
        val photo = png(tmp.newFile("photo.png"), Color.GREEN)
        component.setBitmapToLayer(photo.absolutePath, "m1")
        // The photo is set asynchronously, so the test waits until m1 has a bitmap before
        // retrying.
        waitFor("the photo") { component.getLayerBitmap("m1") != null }
        done = null
        // The retry's outcome is read from the last entry of the result list, since the list may
        // still hold the earlier failed result.
        component.retryActions("m1") { done = it }
        waitFor("the retry") { done != null }
        val results = component.getLayerActionsResultList("m1")
        assertTrue(results.last().success)
        assertEquals(ActionType.SEGMENT, results.last().action.getActionType())
        assertNotNull(component.getActionState("m1", ActionType.SEGMENT))
    }

    @Test
    fun aVideoSegmentEditSegmentsTheLayersPicture() {
        val component = load("[]")
        component.setBitmapToLayer(png(tmp.newFile("photo.png"), Color.GREEN).absolutePath, "m1")
        waitFor("the photo") { component.getLayerBitmap("m1") != null }
        // The wait treats an empty videoSegmentP2_1Path in m1's params as not yet done; the test
        // passes once the path is non-empty.
        component.videoSegmentEdit("m1", false)
        waitFor("the video segment") { component.getParamManager().getParam("m1").videoSegmentP2_1Path.isNotEmpty() }
    }

    @Test
    fun aCloudActionsDownloadedResultBecomesTheLayersPicture() {
        // waitTimeSeconds is lowered to 1 so the job's wait on the server side stays short.
        val cloud = AiCloudServer().start().apply { waitTimeSeconds = 1 }
        try {
            val component = load("""[{"type":"cloudalgo","style":"aiGenerate","cloudalgoParams":"{\"effectType\":\"2301\"}"}]""")
            // The host is set before any action runs, so cloud requests go to this server.
            component.setAIGCHost(cloud.host)
            component.setBitmapToLayer(png(tmp.newFile("face.png"), Color.GREEN).absolutePath, "m1")
            waitFor("the photo") { component.getLayerBitmap("m1") != null }
            // the cloud hands back the picture it was sent: a blue one, unlike the layer's green
            png(LayerPathResolver.uploadFile(component, RuntimeEnvironment.getApplication(), "m1")!!, Color.BLUE)
            var done: Boolean? = null
            component.autoProcessEffect { done = it }
            waitFor("the cloud job") { done != null }
            assertTrue(component.getLayerActionsResultList("m1").last().success)
            // Pixel (0,0) lies outside png's red square, so it shows only the fill colour: blue
            // above 200 and green below 50 means p2_1 holds the cloud's picture.
            val pixel = component.getParamManager().getParam("m1").p2_1!!.getPixel(0, 0)
            assertTrue("the cloud's blue, not the layer's green", Color.blue(pixel) > 200 && Color.green(pixel) < 50)
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running into
            // later tests.
            cloud.stop()
        }
    }

    @Test
    fun aRunningCloudActionIsCancelled() {
        val cloud = AiCloudServer().start()
        try {
            // 1000 steps per job keeps the cloud job running long enough to cancel it midway.
            cloud.stepsPerJob = 1000
            val component = load("""[{"type":"cloudalgo","style":"aiGenerate","cloudalgoParams":"{\"effectType\":\"2301\"}"}]""")
            component.setAIGCHost(cloud.host)
            component.setBitmapToLayer(png(tmp.newFile("face.png"), Color.GREEN).absolutePath, "m1")
            waitFor("the photo") { component.getLayerBitmap("m1") != null }
            var done: Boolean? = null
            component.autoProcessEffect { done = it }
            // Waits until the server holds a job and the task record for t1m1_u1 carries a jobId,
            // so the cancel below has a running job to act on.
            waitFor("the cloud job") { cloud.jobs.isNotEmpty() && AiTaskManager.client.find("t1m1_u1")?.jobId != null }
            // autoProcessEffect has not reported yet, so the action is still in progress when the
            // cancel starts.
            assertEquals(null, done)

            val cell = component.getCellViewViaLayerId("m1")!!
            // Cancels m1's first action, the cloudalgo one; the test expects done to fire with a
            // failed result and the server to get a cancelAiStyleTask request.
            component.cancelAIGC(cell, cell.layer.actions!![0])
            waitFor("the cancel") { done != null }
            assertFalse(component.getLayerActionsResultList("m1").last().success)
            waitFor("the cloud's cancel") { cloud.requests.any { it.endsWith("/cancelAiStyleTask") } }
        } finally {
            cloud.stop()
        }
    }

    @Test
    fun getEditBitmapWithASizeGivesTheCaptureAtThatSize() {
        val component = load("[]")
        // Laying out the root at 72x128 gives the view a real size; asking for 36x64 is exactly
        // half on each side, and the bitmap must come back at that size.
        component.getRootView()!!.layout(0, 0, 72, 128)
        val bitmap = component.getEditBitmap(36, 64)
        assertNotNull(bitmap)
        assertEquals(36 to 64, bitmap!!.width to bitmap.height)
    }

    @Test
    fun getLayerDataOfAFloatLayerKeepsItsReferenceAsTheListingsDo() {
        // f1's refs name f2, so both the full listing and the single lookup must report f2 as f1's
        // referenceId.
        val component = load("[]", """,{"id":"f1","type":"float","refs":[{"id":"f2","type":"image"}]},{"id":"f2","type":"float"}""")
        assertEquals("f2", component.getAllLayerData().first { it.id == "f1" }.referenceId)
        assertEquals("f2", component.getLayerData("f1").referenceId)
    }

    @Test
    fun updateTargetLayerImgOfTypeBgSetsTheBackgroundCellsPicture() {
        // b1 is an image layer whose ref names m1, so a BG picture for m1 is expected on b1's view
        // and not on m1's own front view.
        val component = load("[]", """,{"id":"b1","type":"image","refs":[{"id":"m1","type":"image"}]}""")
        val front = component.getRootView()!!.findCellView("m1").frontStaticImageView
        val bg = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        component.updateTargetLayerImg(bg, tmp.newFile("bg2.png").absolutePath, "m1", BitmapType.BG)
        val bgView = component.getRootView()!!.findCellView("b1").frontStaticImageView
        assertSame(bg, (bgView.drawable as android.graphics.drawable.BitmapDrawable).bitmap)
        // as? lets the check pass when m1's front drawable is null or not a BitmapDrawable.
        assertNotSame(bg, (front.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap)
    }

    @Test
    fun setResToLayerWithMorePathsThanCellsStillFinishes() {
        val component = load("[]")
        val a = png(tmp.newFile("a.png"), Color.GREEN).absolutePath
        val b = png(tmp.newFile("b.png"), Color.BLUE).absolutePath
        var finished = false
        // There are two path pairs but only one editable cell; finished is asserted right after
        // the call, so the callback must run before setResToLayer returns.
        component.setResToLayer(listOf(a to a, b to b)) { finished = true }
        assertTrue(finished)
    }
}
