package com.cydelor.edit

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.melleza.bean.MelleZaConfig
import com.cydelor.base.AppConfigCache
import com.cydelor.base.AppRouter
import com.cydelor.base.bean.StaticElement
import com.cydelor.common.utils.ClickGuard
import com.cydelor.edit.save.CombineSaveResActivity
import com.cydelor.edit.save.CombineShareActivity
import com.cydelor.store.extension.model.TemplateItem
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** An MV template through the editor as the task screen opens it: edit, export and share. */
@RunWith(RobolectricTestRunner::class)
class CombineEditActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Before
    fun setUp() {
        ClickGuard.reset()
        AppConfigCache.setVip(false)
        AppConfigCache.setFirstEnterEdit(false)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)
        // the edit route table's pages that the editor opens
        AppRouter.getInstance().build("/edit/combinesaveres").registerActivity(CombineSaveResActivity::class.java)
        AppRouter.getInstance().build("/edit/combineshare").registerActivity(CombineShareActivity::class.java)
    }

    @After
    fun tearDown() {
        ClickGuard.reset()
        AppConfigCache.setVip(false)
    }

    /** The template as the task screen leaves it: loaded into the static component with the user's photo. */
    private fun openEditor(): CombineEditActivity {
        val dir = tmp.newFolder("mv")
        File(dir, "layout.json").writeText(
            """{"canvas_size":"{720,1280}","layers":[{"id":"m1","type":"media","editbale":1,"constraints":[0,0,0,0]}]}"""
        )
        File(dir, "compose.json").writeText("""{"width":64,"height":96,"duration":1000,"layers":[{"id":"m1","engineType":1}]}""")
        File(dir, "trigger.json").writeText("{}")
        val photo = File(dir, "photo.png").apply {
            val bmp = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val component = ComponentFactory.getInstance().melleZaComponent!!
        var ready = false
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
        component.setConfig(MelleZaConfig(app, dir.absolutePath, false, "t1", 720f, 1280f))
        waitFor("the template") { ready }
        var filled = false
        component.setResToLayer(Pair(photo.path, ""), "m1") { filled = true }
        waitFor("the photo") { filled }
        val element = StaticElement().apply {
            setLayerId("m1")
            rootPath = dir.path
            localImageTargetPath = photo.path
            localImageEffectPath = photo.path
        }
        val intent = Intent(app, CombineEditActivity::class.java)
            .putExtra("key_mv_entry_info", TemplateItem(resId = 42, groupName = "Pop Art"))
            .putExtra("resource", dir.path)
            .putParcelableArrayListExtra("elementList", arrayListOf(element))
        return Robolectric.buildActivity(CombineEditActivity::class.java, intent).setup().get()
    }

    @Test
    fun editsATemplateThenExportsAndShares() {
        val activity = openEditor()
        val mask = activity.findViewById<View>(R.id.player_mask_view)
        waitFor("the preview") { mask.visibility == View.GONE }
        activity.findViewById<View>(R.id.tv_save).performClick()
        val save = shadowOf(activity).nextStartedActivity
        assertEquals(CombineSaveResActivity::class.java.name, save.component!!.className)
        val saving = Robolectric.buildActivity(CombineSaveResActivity::class.java, save).setup().get()
        waitFor("the export") { saving.isFinishing }
        val share = shadowOf(saving).nextStartedActivity
        val video = File(share.getStringExtra("key_mv_path")!!)
        assertArrayEquals("ftyp".toByteArray(), video.readBytes().copyOfRange(4, 8))
        val page = Robolectric.buildActivity(CombineShareActivity::class.java, share).setup().get()
        assertTrue(!page.isFinishing)
    }
}
