/*
 * Drives the gallery screen under Robolectric over a test media store, and checks which editor a
 * picked photo opens. pickTheFirstPhoto waits for the photo grid, lays it out so view holders
 * exist, and taps the first cell that holds a PhotoView. startedEditor closes a stray ad dialog
 * and scans the started activities for the editor start. The second test goes through the home
 * screen first: it taps a template served by the local ContentServer, then builds the gallery from
 * the intent the home started and checks that the template package was fetched and unpacked.
 */
package com.cydelor.photoeditor.gallery

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.common.photoeditor.PhotoPathHelper
import com.cydelor.common.view.CommonDialog
import com.cydelor.editor.age.EditAgeActivity
import com.cydelor.editor.stroke.EditComponentActivity
import com.cydelor.photoeditor.MainActivity
import com.cydelor.store.extension.model.DownloadPaths
import com.cydelor.store.extension.model.TemplateItem
import contentserver.ContentServer
import com.melnetor.gallery.TestMediaStore
import com.melnetor.gallery.util.ClickBehaviorUtils
import com.melnetor.gallery.widget.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import picture.editor.pictureeditor.pics.fx.R
import startup.StartupManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GalleryActivityExtendTest {
    /**
     * Read anew on every use instead of stored, so it always gives the application of the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StartupManager.getInstance().init(app)
        TestMediaStore.install()
        // Image and audio read permissions are granted up front, so the gallery lists the store's
        // photos without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO)
        ClickBehaviorUtils.isDoubleClick(Int.MIN_VALUE) // a tap on photo 1 in an earlier test is no double tap
    }

    private fun <T> waitFor(what: String, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun pickTheFirstPhoto(activity: GalleryActivityExtend) {
        val grid = waitFor("the photo grid") {
            (activity.findViewById<View>(R.id.recyclerview) as? RecyclerView)?.takeIf { (it.adapter?.itemCount ?: 0) >= 2 }
        }
        // measure(0, 0) passes unspecified specs, then layout fixes a 1080 by 1920 frame so the
        // grid binds view holders that can be looked up.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        waitFor("the photo cell") {
            (0 until grid.adapter!!.itemCount).firstNotNullOfOrNull {
                // Tries adapter positions in order and taps the first bound holder that contains a
                // PhotoView; positions without one are skipped.
                grid.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<PhotoView>(R.id.photoview)
            }
        }.performClick()
    }

    /** The editor the gallery started; an interstitial that another screen preloaded is closed first. */
    private fun startedEditor(activity: GalleryActivityExtend) = waitFor("the editor") {
        // On each poll, any showing dialog other than a CommonDialog is dismissed, so an ad shown
        // first cannot stall the wait. Starts are then drained until one with request code 4098
        // turns up.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !is CommonDialog }?.dismiss()
        // Started screens are recorded app-wide: the home's come first.
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.requestCode == 4098 }
    }

    @Test
    fun pickingAPhotoOpensTheChosenEditorWithIt() {
        TestMediaStore.addPhoto(app, "face.jpg", dateAdded = 1000)
        val activity = Robolectric.buildActivity(GalleryActivityExtend::class.java,
            Intent().putExtra("edit_function_id", 2).putExtra("activity_from", "home")).setup().get()
        pickTheFirstPhoto(activity)
        val editor = startedEditor(activity)
        // Function id 2 leads to EditAgeActivity, and the picked file's path arrives as the "path"
        // extra.
        assertEquals(EditAgeActivity::class.java.name, editor.intent.component!!.className)
        assertTrue(editor.intent.getStringExtra("path")!!.endsWith("face.jpg"))
    }

    @Test
    fun aHomeTemplateIsDownloadedFromTheServerBeforeTheCutoutEditorOpens() {
        val server = ContentServer.start()
        System.setProperty("host." + DownloadPaths.HOST, server.url())
        // The zip's https url has its base swapped for the plain url, so the package is fetched
        // from the same local server over plain http.
        val pkg = server.zip("/template/neon.7z", mapOf("layout.json" to "{}".toByteArray())).replace(server.secureUrl(), server.url())
        // The resource answer lists one template with id 7 and resource id 701. Later, the editor
        // is expected to receive item 7, and the package is expected to be unpacked under 701.
        server.raw("/common/photoeditor/resource", """{"c":200,"m":"ok","d":{"resourceList":[
            {"id":7,"resId":701,"packageUrl":"$pkg","packageSize":100}]}}""")
        TestMediaStore.addPhoto(app, "face.jpg", dateAdded = 1000)

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val templates = waitFor("the home's templates") {
            // Exactly one cell is expected: the template from that answer.
            home.findViewById<RecyclerView>(R.id.templates_recyclerview).takeIf { (it.adapter?.itemCount ?: 0) == 1 }
        }
        templates.measure(0, 0); templates.layout(0, 0, 1080, 1920)
        waitFor("the template cell") { templates.findViewHolderForAdapterPosition(0) }.itemView.performClick()
        // An ad dialog opened by the tap, if one is showing, is closed so the home goes on to
        // start the gallery.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
        val galleryIntent = waitFor("the gallery") {
            // Recorded starts are drained until the gallery's intent appears; any earlier starts
            // are skipped.
            generateSequence { shadowOf(home).nextStartedActivity }.firstOrNull { it.component?.className == GalleryActivityExtend::class.java.name }
        }

        // The home only records the intent. The gallery is built from it so the template extras
        // travel along.
        val gallery = Robolectric.buildActivity(GalleryActivityExtend::class.java, galleryIntent).setup().get()
        pickTheFirstPhoto(gallery)
        val editor = startedEditor(gallery)
        assertEquals(EditComponentActivity::class.java.name, editor.intent.component!!.className)
        // The cutout editor gets preferred function 0 and template item 7. The package has been
        // requested from the server and unpacked to 701/layout.json in the template directory.
        assertEquals(0, editor.intent.getIntExtra("component_prefer_function_id", -1))
        assertEquals(7, editor.intent.getParcelableExtra<TemplateItem>("cutout_template")!!.id)
        assertTrue(File(PhotoPathHelper.getTemplateDir(app), "701/layout.json").exists())
        assertNotNull(server.requests().firstOrNull { it.path == "/template/neon.7z" })
    }
}
