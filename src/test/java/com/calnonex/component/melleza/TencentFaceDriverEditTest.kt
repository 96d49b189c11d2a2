/*
 * Checks the face-driven action of a single-layer template against an AiCloudServer created per
 * test instance and stopped in tearDown. The test writes a layout whose one media layer carries
 * that action, waits for the component to load, and sets a photo. It first runs the action through
 * autoProcessEffect, where no face is found and the server gets no requests. It then calls the
 * face-driven handler directly with the cell's hasFace forced on, and builds Action copies with
 * other modIds to check repeated, new and overlapping jobs on the same layer.
 */
package com.calnonex.component.melleza

import aicloud.AiCloudServer
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.melleza.bean.Action
import com.calnonex.component.melleza.bean.MelleZaConfig
import com.calnonex.component.melleza.view.StaticModelCellView
import com.cydelor.ai.constants.CloudErrorCode
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** A template layer's Tencent face driving action, through the component the app's start made. */
@RunWith(RobolectricTestRunner::class)
class TencentFaceDriverEditTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * The server is built as a field, so each test instance gets its own, and waitTimeSeconds is
     * lowered to 1 to keep the job's wait short.
     */
    private val cloud = AiCloudServer().start().apply { waitTimeSeconds = 1 }

    @After
    fun tearDown() = cloud.stop()

    /**
     * Fails with the named step after 60 s; idleFor(100 ms) moves the looper's clock forward, so
     * delayed status queries run, and the 10 ms sleep lets the server and worker threads progress.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * A plain 64x64 PNG of a single colour.
     */
    private fun png(file: File, color: Int): File {
        val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun faceDrivingActionRunsTheCloudJobOnAFace() {
        val context = RuntimeEnvironment.getApplication()
        // Registers block counts for the data directory with ShadowStatFs, so StatFs queries on it
        // report this much free space instead of none.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)
        val dir = tmp.newFolder()
        File(dir, "layout.json").writeText(
            """{"canvas_size":"{720,1280}","layers":[{"id":"m1","type":"media","editbale":1,
            "constraints":[0.1,0.1,0.1,0.1],"actions":[{"type":"tencent_face_driven","projectId":"p1",
            "modId":"m1","templateId":"t9"}]}]}"""
        )
        val component = ComponentFactory.instance.melleZaComponent as MelleZaComponent
        var ready = false
        component.setCallback(object : IMelleZaCallback {
            override fun startHandleEffect() {}
            override fun finishHandleEffect() {}
            override fun deleteCellImg(tag: String?) {}
            override fun editAbleMediaLayerClicked(tag: String?) {}
            override fun clickEmptyCellToAddImg(tag: String?) {}
            override fun finisSwapLayers(tag1: String, tag2: String) {}
            override fun conditionReady() { ready = true }
        })
        component.setConfig(MelleZaConfig(context, dir.absolutePath, false, "t1", 720f, 1280f).apply { userid = "u1" })
        // The face-driving host is set to this server before any action runs.
        component.setTencentFaceDriverHost(cloud.host)
        waitFor("the template") { ready }
        val photo = png(tmp.newFile("face.png"), Color.GREEN)
        component.setBitmapToLayer(photo.absolutePath, "m1")
        waitFor("the photo") { component.getLayerBitmap("m1") != null }

        // the action needs a face; the detector finds none in this picture
        var done: Boolean? = null
        component.autoProcessEffect { done = it }
        waitFor("the action") { done != null }
        // single() requires exactly one result for m1.
        val failed = component.getLayerActionsResultList("m1").single()
        assertEquals(CloudErrorCode.FACE_DETECT_FAIL, failed.cloudAlgoResult!!.errorCode)
        // No request reached the server, so the failed face check stopped the action before any
        // upload.
        assertTrue(cloud.requests.isEmpty())

        // on a picture with a face the action's job runs on the cloud, and its video is the layer's
        val cell = component.getCellViewViaLayerId("m1") as StaticModelCellView
        // With hasFace set, the direct call below is expected to go to the cloud.
        cell.hasFace = true
        var result: ActionResult? = null
        // Called with m1's task id, bitmap and photo path, the cell, an empty list and the
        // layout's action; the callback's second argument is the ActionResult.
        component.handleLayerDefaultTencentFaceDriven(
            component.getTaskUid("m1"), component.getLayerBitmap("m1"), photo.absolutePath, cell,
            ArrayList(), cell.layer.actions!![0]
        ) { _, r, _ -> result = r }
        waitFor("the cloud job") { result != null }
        assertTrue(result!!.success)
        // The file at the cell's localImageSrcPath must hold the same bytes as the server's stored
        // upload; single() also requires exactly one upload so far.
        assertArrayEquals(cloud.file(cloud.uploads.single()), File(cell.staticElement!!.localImageSrcPath!!).readBytes())

        // once a mod's result comes from the cache, another mod's job gives the layer its own result
        val input = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val action = cell.layer.actions!![0]
        // Builds an Action that copies the type, projectId and templateId of the layout's action
        // with a new modId, and starts it on a blue input without waiting.
        fun start(modId: String, done: (ActionResult) -> Unit) {
            val mod = Action().apply { type = action.type; projectId = action.projectId; this.modId = modId; templateId = action.templateId }
            component.handleLayerDefaultTencentFaceDriven(component.getTaskUid("m1"), input, photo.absolutePath, cell, ArrayList(), mod) { _, r, _ -> done(r) }
        }
        // Starts a job for modId and blocks in waitFor until its result arrives.
        fun run(modId: String): ActionResult {
            var r: ActionResult? = null
            start(modId) { r = it }
            waitFor("the $modId job") { r != null }
            return r!!
        }
        assertTrue(run("m2").success)
        // Running m2 a second time repeats a mod that has already finished, and m3 then checks
        // that a new mod still succeeds after that.
        assertTrue(run("m2").success)
        assertTrue(run("m3").success)
        assertNotNull(component.getParamManager().getParam("m1").p2_1)

        // a second request while the mod's job runs ends at once, and the job still finishes
        val results = java.util.Collections.synchronizedList(mutableListOf<ActionResult>())
        start("m4") { results += it }
        start("m4") { results += it }
        waitFor("both requests") { results.size == 2 }
        // The order false then true means the second request's immediate failure arrives before
        // the first request's job completes.
        assertEquals(listOf(false, true), results.map { it.success })
    }
}
