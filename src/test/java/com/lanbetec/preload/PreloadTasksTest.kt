/*
 * Drives the template preparation screens through their routes under Robolectric, against one
 * AiCloudServer whose host is set under both AI host properties for the whole class. setUp resets
 * state the program keeps for the process: the AI clients, via reflection, the upload service, the
 * reported free storage, the auto-effect job and the click guard. It also builds a
 * FragmentActivity that the routes are navigated from. The helpers write a template folder to
 * disk, with a background layer and one media layer carrying an action, then navigate the route
 * and build the activity from the intent recorded on the host. Tests pump the main looper with
 * waitFor until the screen finishes, then check the result code, the cloud request paths, the
 * effect or result files and the next screen's intent.
 */
package com.lanbetec.preload

import aicloud.AiCloudServer
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.cydelor.ai.downloader.forgetUploadService
import com.cydelor.base.RouterHelper
import com.cydelor.base.bean.StaticElement
import com.cydelor.base.component.ComponentAutoEffectJob
import com.cydelor.base.manager.AutoEffectNavigator
import com.cydelor.base.view.aiface.AiFaceClientProvider
import com.cydelor.base.util.ARouterHelper
import com.cydelor.common.utils.ClickGuard
import com.cydelor.store.extension.model.TemplateExtra
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.edit.CombineEditActivity
import com.cydelor.fxeditor.touch
import com.cydelor.home.main.AiPhotoHomeActivity
import com.lanbetec.facefusion.CombineTaskActivity
import com.lanbetec.facefusion.PreviewFusionActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import picture.editor.pictureeditor.pics.fx.R
import startup.StartupManager

/** The template task screens (/gallery/preedit, /gallery/facecombinetask) running their preparation. */
@RunWith(RobolectricTestRunner::class)
class PreloadTasksTest {
    /**
     * The folder and the template files in it are deleted after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /** The editor opened at the end (not run here). */

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt in each setUp; the routes start their screens from it, so their intents are read
     * from its shadow.
     */
    private lateinit var host: FragmentActivity

    companion object {
        /**
         * Tests that lower queueLimit set it back to 1000 in a finally block.
         */
        private val cloud = AiCloudServer().apply { queueLimit = 1000 }

        /** The program's AI hosts are settings, read at its start: here they are the AI cloud stand-in. */
        @BeforeClass
        @JvmStatic
        fun startCloud() {
            // The server must be started before its host is read for the properties.
            cloud.start()
            System.setProperty("host.face-api.example", cloud.host)
            System.setProperty("host.cpi.example", cloud.host)
        }

        @AfterClass
        @JvmStatic
        fun stopCloud() {
            cloud.stop()
            System.clearProperty("host.face-api.example")
            System.clearProperty("host.cpi.example")
        }
    }

    @Before
    fun setUp() {
        StartupManager.getInstance().init(app)
        // the program keeps its AI clients for the process: each test's program builds them anew
        AiFaceClientProvider::class.java.declaredFields.filter { it.name.endsWith("Client") }
            .forEach { it.isAccessible = true; it.set(null, null) }
        AiFaceClientProvider.setAppContext(app)
        forgetUploadService()
        // Reports 100,000 total, free and available blocks for the data directory, so free-space
        // checks find room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)
        // Stops any job left over from an earlier test, because ComponentAutoEffectJob keeps it
        // beyond the screens.
        ComponentAutoEffectJob.stopTask(true)
        // Clicks from earlier tests must not be held back by the guard.
        ClickGuard.reset()
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = ComponentAutoEffectJob.stopTask(true)

    /**
     * Writes a 64x64 single-colour PNG (PNG is lossless, so quality 100 has no effect) and returns
     * the same file, so the call can be nested.
     */
    private fun png(file: File, color: Int): File {
        val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(color)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The assertion runs before each pump, so a timeout fails with the message naming [what],
        // and a condition already true returns at once.
        val end = System.currentTimeMillis() + 90_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    /** A downloaded template of [category]: one photo layer with [action] (segmenting it). */
    private fun template(category: Int, action: String = """{"type":"segment"}"""): TemplateItem {
        // A fresh folder on each call, so two templates in one test never share files.
        val dir = tmp.newFolder()
        // A 720x1280 canvas with a full-size background image layer and one editable media layer
        // inset by 0.1 on each side; its actions array holds [action].
        File(dir, "layout.json").writeText(
            """{"canvas_size":"{720,1280}","layers":[{"id":"bg","type":"image","path":"bg.png","constraints":[0,0,0,0]},""" +
                """{"id":"m1","type":"media","editbale":1,"constraints":[0.1,0.1,0.1,0.1],"actions":[$action]}]}"""
        )
        // The background file must exist at the path the layer names.
        png(File(dir, "bg.png"), Color.BLUE)
        File(dir, "material.json").writeText("{\"version\":0}")
        // The category goes in as the fourth positional argument of TemplateExtra.
        return TemplateItem(resId = 7, localPath = dir.path,
            extraObject = TemplateExtra("3:4", "t7", 1, category, null, modelId = "m1", projectId = "p1", templateId = "2301"))
    }

    /** Opens the pre-edit screen of an MV template through its route, with [photo] in its slot. */
    private fun preEdit(item: TemplateItem, photo: String): ComponentTaskActivity {
        // Source and target of the single element are both the photo, so the job reads and writes
        // around that one path.
        val elements = arrayListOf(StaticElement().apply { localImageSrcPath = photo; localImageTargetPath = photo })
        ARouterHelper.navigateOptional(
            RouterHelper.getInstance().build("/gallery/preedit").withParcelable("key_mv_entry_info", item)
                .withString("compound_resource", item.localPath).withParcelableArrayList("compound_elements_list", elements),
            host
        )
        // The route's start is recorded on the host, and the screen is built from that exact
        // intent.
        return Robolectric.buildActivity(ComponentTaskActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    @Test
    fun anMvTemplatesEffectsRunOnThePhotoAndTheTaskScreenOpensTheEditorWithThem() {
        val preEdit = preEdit(template(100), png(tmp.newFile("photo.png"), Color.GREEN).path)
        // The pre-edit screen finishes itself once the effects are done.
        waitFor("the effects") { preEdit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(preEdit).resultCode)
        // The effect file of the only element must exist and be non-empty.
        val effect = ComponentAutoEffectJob.getTaskInfo()!!.elements!![0].localImageEffectPath
        assertTrue(File(effect).length() > 0)
        assertTrue(ComponentAutoEffectJob.isFinished())

        // from home the finished job's task screen opens the editor with the effect pictures
        AutoEffectNavigator.openFaceCombine(preEdit)
        val taskIntent = shadowOf(preEdit).nextStartedActivity
        assertEquals(CombineTaskActivity::class.java.name, taskIntent.component!!.className)
        val task = Robolectric.buildActivity(CombineTaskActivity::class.java, taskIntent).setup().get()
        waitFor("the editor") { task.isFinishing }
        val editor = shadowOf(task).nextStartedActivity
        assertEquals(CombineEditActivity::class.java.name, editor.component!!.className)
        // The editor gets exactly the one effect picture in "gallerylist".
        assertEquals(listOf(effect), editor.getStringArrayListExtra("gallerylist"))
    }

    @Test
    fun anMvTaskOpenedFromHomeWhileItsJobRunsOffersWaitingInTheBackground() {
        // 1000 steps keeps the job running for the whole test; the finally block sets steps back
        // to 2.
        cloud.stepsPerJob = 1000
        try {
            // cloud.requests keeps the requests of every test in the class, so a count taken first
            // tells this test's job apart.
            val jobs = cloud.requests.count { it.endsWith("/superResolution/create") }
            val preEdit = preEdit(template(100, """{"type":"super_resolution","modId":"super_resolution"}"""), png(tmp.newFile(), Color.GREEN).path)
            waitFor("the cloud job") { cloud.requests.count { it.endsWith("/superResolution/create") } > jobs }
            AutoEffectNavigator.openFaceCombine(preEdit)
            val task = Robolectric.buildActivity(CombineTaskActivity::class.java, shadowOf(preEdit).nextStartedActivity).setup().get()
            // While the job runs, the background entry sends the user home and closes the task
            // screen.
            touch(task, task.findViewById(R.id.background_entry))
            assertEquals(AiPhotoHomeActivity::class.java.name, shadowOf(task).nextStartedActivity.component!!.className)
            assertTrue(task.isFinishing)
        } finally {
            cloud.stepsPerJob = 2
        }
    }

    @Test
    fun aTemplatesCloudActionsRunOnTheProgramsAiHostsToTheEnd() {
        // Each cloud action is paired with the request path its job must reach.
        for ((action, path) in listOf("super_resolution" to "/superResolution/create", "live_portrait" to "/livePortraitCreate")) {
            val preEdit = preEdit(template(100, """{"type":"$action","modId":"$action"}"""), png(tmp.newFile(), Color.GREEN).path)
            waitFor("the $action action") { preEdit.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(preEdit).resultCode)
            assertTrue(cloud.requests.any { it.endsWith(path) })
            assertTrue(File(ComponentAutoEffectJob.getTaskInfo()!!.elements!![0].localImageEffectPath!!).length() > 0)
        }
    }

    @Test
    fun givingUpThePreEditCancelsTheJobAndAMissingPhotoFailsIt() {
        // The same template folder serves both screens below.
        val item = template(100)
        val cancelled = preEdit(item, png(tmp.newFile("photo.png"), Color.GREEN).path)
        cancelled.onBackPressed()
        // The back press shows a confirm dialog, and its give-up button ends the screen with
        // RESULT_CANCELED and drops the job's task info.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_give_up).performClick()
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertNull(ComponentAutoEffectJob.getTaskInfo())

        // A path to a file never written makes the preparation fail.
        val failed = preEdit(item, File(tmp.root, "gone.png").path)
        // ?. because there may be no dialog yet while the job is still trying.
        waitFor("the fail dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_sure) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.material_resource_download_failed), dialog.findViewById<TextView>(R.id.tv_msg).text)
        dialog.findViewById<TextView>(R.id.tv_sure).performClick()
        assertTrue(failed.isFinishing)
        // The failed screen asks its caller to go back to the detail page through "backToDetail".
        assertTrue(shadowOf(failed).resultIntent.getBooleanExtra("backToDetail", false))
        assertFalse(ComponentAutoEffectJob.isFinished())
    }

    /** Opens the task screen of [item] through its route, as the gallery does with a picked photo. */
    private fun taskScreen(item: TemplateItem): CombineTaskActivity {
        // a photo of its own, so no upload cached by an earlier run (of another cloud) is reused
        val photo = png(tmp.newFile(), Color.rgb((0..255).random(), (0..255).random(), (0..255).random())).path
        // The photo list and "gallery" as the source are what the route receives from a gallery
        // pick.
        ARouterHelper.navigateOptional(
            RouterHelper.getInstance().build("/gallery/facecombinetask").withParcelable("key_mv_entry_info", item)
                .withStringArrayList("intent_photo_path", arrayListOf(photo)).withString("face_fusion_from", "gallery"),
            host
        )
        return Robolectric.buildActivity(CombineTaskActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /** The task screen of a [category] template runs the job [path] names on the cloud; the result page gets its saved result. */
    private fun runsToResult(category: Int, path: String): Intent {
        // Each call writes a new template with the default segment action.
        val task = taskScreen(template(category))
        waitFor("the result of $category") { task.isFinishing }
        assertTrue(cloud.requests.any { it.endsWith(path) })
        val result = shadowOf(task).nextStartedActivity
        assertEquals(PreviewFusionActivity::class.java.name, result.component!!.className)
        assertTrue(File(result.getStringExtra("fusion_resource_path")!!).length() > 0)
        return result
    }

    @Test
    fun faceFusionTemplatesRunTheFusionJobAndAFailedJobEndsTheScreen() {
        runsToResult(103, "/videoFaceFusion")

        // A queue limit of 0 makes the next job fail.
        cloud.queueLimit = 0
        try {
            val failed = taskScreen(template(103))
            waitFor("the failure") { failed.isFinishing }
            // A failed job opens no result page; the screen only shows the failure toast and
            // finishes.
            assertNull(shadowOf(failed).nextStartedActivity)
            assertEquals(app.getString(R.string.str_ai_task_failed), ShadowToast.getTextOfLatestToast())
        } finally {
            cloud.queueLimit = 1000
        }
    }

    @Test
    fun faceDrivingTemplatesBlendTheDrivenVideoWithThePhoto() {
        // This category's result must be a video file.
        assertTrue(runsToResult(106, "/faceDriven/v1/create").getStringExtra("fusion_resource_path")!!.endsWith(".mp4"))
    }

    @Test
    fun tencentDrivingTemplatesRunTheDrivingJob() {
        runsToResult(104, "/videoFaceDriven")
    }

    @Test
    fun styleTemplatesRunTheGenerationJob() {
        runsToResult(108, "/createAiStyleTask")
    }

    @Test
    fun livePortraitTemplatesRunTheLivePortraitJob() {
        runsToResult(111, "/livePortraitCreate")
    }

    @Test
    fun aiPhotoEffectTemplatesRunTheAiPhotoJob() {
        runsToResult(1800, "/createAiPhotoTaskV2")
    }

    @Test
    fun aiVideoTemplatesRunTheHugVideoJob() {
        // This category also produces a video file.
        assertTrue(runsToResult(1414, "/image2VideoCreateV2").getStringExtra("fusion_resource_path")!!.endsWith(".mp4"))
    }
}
