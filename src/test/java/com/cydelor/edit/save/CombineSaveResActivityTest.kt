/*
 * Exercises the save screen that exports a loaded template to video. setUp builds the player stack
 * on the test application and writes a 64×96, 1 s template with one photo. It loads the template
 * into a player manager and registers the share page's route. Each test hands that manager to
 * CombineExportHelper.prepare before starting CombineSaveResActivity. The screen then either
 * finishes with RESULT_OK and opens the share page on an MP4, or is cancelled by a back press and
 * opens nothing.
 */
package com.cydelor.edit.save

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.player.IPlayerManager
import com.calnonex.component.base.component.static_edit.TriggerBean
import com.cydelor.base.AppRouter
import com.cydelor.base.bean.StaticElement
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.edit.CombineExportHelper
import com.cydelor.slideplayer.module.player.PlayerApplication
import com.cydelor.slideplayer.module.player.PlayerView
import com.cydelor.slideplayer.module.transform.TransformApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CombineSaveResActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set up in setUp; the tests pass it to the export helper, and the back-press test reloads it
     * with a longer template.
     */
    private lateinit var manager: IPlayerManager

    /** A template with one photo, loaded into a player as the editor leaves it before saving. */
    @Before
    fun setUp() {
        // The context holder, the component factory and the player and transform modules come
        // first, since the player manager is taken from the factory's playerComponent.
        AppContextHolder.init(app)
        ComponentFactory.instance.initFactory(app)
        PlayerApplication().initModuleApp(app)
        TransformApplication().initModuleApp(app)
        val dir = File(app.cacheDir, "mv").apply { mkdirs() }
        File(dir, "compose.json").writeText("""{"width":64,"height":96,"duration":1000}""")
        val photo = File(dir, "p.png").apply {
            // A 16×16 solid blue PNG is the photo bound to layer 1.
            val bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        manager = ComponentFactory.instance.playerComponent!!.newPlayerManager()!!
        manager.init(app)
        manager.setPlayerView(PlayerView(app))
        // The elements and trigger are set before loadRes reads compose.json from the folder.
        manager.setMelleZaConfig(listOf(StaticElement().apply { setLayerId("1"); localImageTargetPath = photo.path }), TriggerBean())
        manager.loadRes(dir.path, "compose.json", true)
        // the share page's route, as the edit route table registers it
        AppRouter.getInstance().build("/edit/combineshare").registerActivity(CombineShareActivity::class.java)
    }

    /**
     * This helper does not assert: a timeout just returns, and the assertions that follow report
     * it.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun exportsTheTemplateAndOpensTheSharePage() {
        // The export is prepared before the screen exists; the screen itself is built with no
        // intent extras.
        CombineExportHelper.prepare("group", "42", manager, null)
        val activity = Robolectric.buildActivity(CombineSaveResActivity::class.java).setup().get()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val share = shadowOf(activity).nextStartedActivity
        val path = share.getStringExtra("key_mv_path")!!
        val video = File(path)
        // An MP4 file starts with a box whose type, at bytes 4 to 7, is ftyp; a moov box somewhere
        // in the file holds the movie's metadata.
        assertArrayEquals("ftyp".toByteArray(), video.readBytes().copyOfRange(4, 8))
        assertTrue(String(video.readBytes(), Charsets.ISO_8859_1).contains("moov"))
        // the share page opens on the exported video
        assertEquals(CombineShareActivity::class.java.name, share.component!!.className)
        // Building the share page from the started intent checks that it accepts the exported path
        // and stays open.
        val page = Robolectric.buildActivity(CombineShareActivity::class.java, share).setup().get()
        assertTrue(!page.isFinishing)
    }

    @Test
    fun backPressCancelsTheExport() {
        // a long template, so that the export still runs when the back press comes
        manager.loadRes(File(app.cacheDir, "mv").apply {
            // 600,000 ms is ten minutes of template, far longer than the 300 ms the test waits
            // after the back press.
            File(this, "long.json").writeText("""{"width":64,"height":96,"duration":600000}""")
        }.path, "long.json", true)
        CombineExportHelper.prepare("group", "42", manager, null)
        val controller = Robolectric.buildActivity(CombineSaveResActivity::class.java).setup()
        // A back press during the export finishes the screen at once with RESULT_CANCELED.
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).resultCode)
        // After 300 ms and an idle, no share page may have been started, so the cancelled export
        // never opens it later.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(controller.get()).nextStartedActivity)
    }
}
