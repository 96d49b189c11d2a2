/*
 * Drives the MV template editor under Robolectric, from a template on disk or one served over
 * HTTP, through save, export and share, and through its watermark, music, photo replace, video
 * replace and crop flows. openEditor loads a small template into the static component from
 * ComponentFactory and fills its single media layer before CombineEditActivity starts; later
 * assertions query that same component for each layer's path. Screens are chained by building each
 * activity from the intent the previous one started, and results go back through receiveResult.
 * waitFor pumps the main looper until a condition holds or fails after 60 s of wall time. setUp
 * and tearDown reset the click guard, the VIP flag and the routes that all tests share.
 */
package com.cydelor.edit

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.core.view.get
import slide.SlideView
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.melleza.bean.MelleZaConfig
import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.AppConfigCache
import com.cydelor.edit.clip.CombineClipActivity
import com.cydelor.slideplayer.module.music.AudioInfo
import android.widget.TextView
import com.dalrarix.router.core.RouteRegistry
import com.cydelor.base.KeyValueStore
import com.cydelor.base.album.AlbumReplaceDataParcelable
import com.cydelor.other.subscribe.VibeSubscribeActivity
import org.robolectric.shadows.ShadowToast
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
import java.time.Duration
import android.view.ViewGroup
import com.cydelor.base.component.ComponentAutoEffectJob
import com.cydelor.edit.videocrop.VideoCropActivity
import com.cydelor.edit.videocrop.VideoTimeLineLayout
import com.cydelor.fxeditor.touch
import android.view.MotionEvent
import com.cydelor.store.extension.model.TemplateExtra
import com.lanbetec.GallerySingleActivity
import com.lanbetec.facefusion.CombineTaskActivity
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.TestMediaStore
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.widget.PhotoView
import gallery.PickerConfig
import com.cydelor.base.RouterHelper
import com.cydelor.home.detail.DetailVerticalAct
import com.cydelor.home.main.AiPhotoHomeActivity
import kotlin.math.abs
import org.robolectric.annotation.GraphicsMode
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.net.ServerRequestManager
import contentserver.ContentServer
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.NetworkCapabilities
import android.net.ConnectivityManager
import android.os.SystemClock

/** An MV template through the editor as the task screen opens it: edit, export and share. */
@RunWith(RobolectricTestRunner::class)
class CombineEditActivityTest {
    /**
     * Holds each test's template folder and media; JUnit deletes it after the test.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Fails with "timed out waiting for <what>" after 60 s of real time. idle() runs the main
     * looper's due tasks without moving the virtual clock, and the 20 ms sleep gives background
     * threads time to work.
     */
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
        // Registers 100,000 blocks of total, free and available space on the data directory, so
        // storage checks pass; aSaveWithoutStorageStaysOnTheEditor resets this.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)
    }

    @After
    fun tearDown() {
        // Clears and reloads the routes, so registrations made during a test do not carry into the
        // next one.
        RouteRegistry.clear()
        RouteRegistry.loadRoots()
        ClickGuard.reset()
        AppConfigCache.setVip(false)
    }

    /**
     * Writes a 32x48 PNG of one colour to file and returns the same file.
     */
    private fun png(file: File, color: Int) = file.apply {
        val bmp = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun waitForPreview(activity: Activity) {
        val mask = activity.findViewById<View>(R.id.player_mask_view)
        waitFor("the preview") { mask.visibility == View.GONE }
    }

    /** The template as the task screen leaves it: loaded into the static component with the user's photo. */
    private fun openEditor(): CombineEditActivity {
        val dir = tmp.newFolder("mv")
        // One editable media layer, m1, on a 720x1280 canvas, matching the 720 by 1280 size passed
        // to MelleZaConfig below.
        File(dir, "layout.json").writeText(
            """{"canvas_size":"{720,1280}","layers":[{"id":"m1","type":"media","editbale":1,"constraints":[0,0,0,0]}]}"""
        )
        // A 64x96 output lasting 1000 ms; the music test compares its tracks against this
        // one-second length.
        File(dir, "compose.json").writeText("""{"width":64,"height":96,"duration":1000,"layers":[{"id":"m1","engineType":1}]}""")
        File(dir, "trigger.json").writeText("{}")
        val photo = png(File(dir, "photo.png"), Color.GREEN)
        // The shared component; the editor and the later assertions see the state set up here.
        val component = ComponentFactory.instance.melleZaComponent!!
        var ready = false
        // Only conditionReady matters here; the other callbacks do nothing.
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
        // The photo is set only after conditionReady, once the template's layers have loaded.
        waitFor("the template") { ready }
        var filled = false
        component.setResToLayer(Pair(photo.path, ""), "m1") { filled = true }
        waitFor("the photo") { filled }
        // Both the target and the effect path point at the unedited photo.
        val element = StaticElement().apply {
            setLayerId("m1")
            rootPath = dir.path
            localImageTargetPath = photo.path
            localImageEffectPath = photo.path
        }
        // The extras carry the template item, its folder and the filled element, as the task
        // screen would hand them over.
        val intent = Intent(app, CombineEditActivity::class.java)
            .putExtra("key_mv_entry_info", TemplateItem(resId = 42, groupName = "Pop Art"))
            .putExtra("resource", dir.path)
            .putParcelableArrayListExtra("elementList", arrayListOf(element))
        return Robolectric.buildActivity(CombineEditActivity::class.java, intent).setup().get()
    }

    @Test
    fun editsATemplateThenExportsAndShares() {
        val activity = openEditor()
        waitForPreview(activity)
        // Save starts CombineSaveResActivity, which is built from the captured intent and runs the
        // export.
        activity.findViewById<View>(R.id.tv_save).performClick()
        val save = shadowOf(activity).nextStartedActivity
        assertEquals(CombineSaveResActivity::class.java.name, save.component!!.className)
        val saving = Robolectric.buildActivity(CombineSaveResActivity::class.java, save).setup().get()
        // The save screen finishes once the export is done and has started the share screen.
        waitFor("the export") { saving.isFinishing }
        val share = shadowOf(saving).nextStartedActivity
        val video = File(share.getStringExtra("key_mv_path")!!)
        // An MP4 file begins with a box whose type "ftyp" sits at bytes 4 to 7.
        assertArrayEquals("ftyp".toByteArray(), video.readBytes().copyOfRange(4, 8))
        val page = Robolectric.buildActivity(CombineShareActivity::class.java, share).setup().get()
        assertTrue(!page.isFinishing)
    }

    @Test
    fun anEditorWhoseTemplateFolderIsGoneClosesWithoutACrash() {
        val intent = Intent(app, CombineEditActivity::class.java)
            .putExtra("key_mv_entry_info", TemplateItem(resId = 42, groupName = "Pop Art"))
            .putExtra("resource", File(tmp.root, "gone").path)
        // A missing folder makes the editor finish during setup; destroying it also checks that
        // teardown of an editor without a template does not throw.
        val editor = Robolectric.buildActivity(CombineEditActivity::class.java, intent).setup()
        assertTrue(editor.get().isFinishing)
        editor.destroy()
    }

    @Test
    fun theWatermarkComesOffOnlyForVip() {
        val activity = openEditor()
        waitForPreview(activity)
        val watermark = activity.findViewById<View>(R.id.iv_watermark)
        waitFor("the watermark") { watermark.visibility == View.VISIBLE }
        // a user without VIP is sent to the subscription page and keeps the watermark
        activity.findViewById<View>(R.id.iv_watermark_close).performClick()
        assertEquals(VibeSubscribeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(View.VISIBLE, watermark.visibility)
        // a VIP user removes it, for later exports too
        AppConfigCache.setVip(true)
        // Cleared again so the second close tap is not held back after the first.
        ClickGuard.reset()
        activity.findViewById<View>(R.id.tv_watermark_close).performClick()
        assertEquals(View.GONE, watermark.visibility)
        assertTrue(!KeyValueStore.getInstance().isWatermarkEnabled(app))
    }

    @Test
    fun aPhotoIsReplacedFromTheGallery() {
        val activity = openEditor()
        waitForPreview(activity)
        // The strip of the template's media cells; its cell 0 opens a popup with Replace.
        val strip = activity.findViewById<RecyclerView>(R.id.photo_recycler_view)
        waitFor("the photo strip") { strip.childCount > 0 }
        ClickGuard.reset()
        strip.getChildAt(0).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.tv_replace).performClick()
        val gallery = shadowOf(activity).nextStartedActivityForResult
        // The gallery is asked for a result under request code 576.
        assertEquals(576, gallery.requestCode)
        val photo = png(File(tmp.root, "new.png"), Color.RED)
        // Answers as the gallery does, with the new photo in an AlbumReplaceDataParcelable.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
            Intent().putExtra("key_gallery_rp_data", AlbumReplaceDataParcelable(photo.path, photo.path, null)))
        val component = ComponentFactory.instance.melleZaComponent!!
        // The swap is done once any element of the component's config points at the new photo.
        waitFor("the new photo in the template") {
            component.getMelleZaStoryConfig()!!.elements!!.any { it.localImageTargetPath == photo.path }
        }
        waitForPreview(activity)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun aSaveWithoutStorageStaysOnTheEditor() {
        // With no registered stats the storage check finds no free space.
        ShadowStatFs.reset()
        val activity = openEditor()
        waitForPreview(activity)
        activity.findViewById<View>(R.id.tv_save).performClick()
        // The editor shows the storage tip and starts no save screen.
        assertEquals(app.getString(R.string.storage_not_enough_tip), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // a template whose files are gone closes the editor at once
        val gone = Intent(app, CombineEditActivity::class.java)
            .putExtra("key_mv_entry_info", TemplateItem(resId = 42)).putExtra("resource", File(tmp.root, "none").path)
        assertTrue(Robolectric.buildActivity(CombineEditActivity::class.java, gone).setup().get().isFinishing)
    }

    /**
     * Clicks the first view under root whose text equals the string resource; first() throws if
     * none is found.
     */
    private fun tap(root: View, text: Int) {
        val found = ArrayList<View>()
        root.findViewsWithText(found, app.getString(text), View.FIND_VIEWS_WITH_TEXT)
        found.first().performClick()
    }

    @Test
    fun musicLongerThanTheVideoIsClippedAndAShortOneIsUsed() {
        val activity = openEditor()
        waitForPreview(activity)
        ClickGuard.reset()
        activity.findViewById<View>(R.id.iv_music).performClick()
        // The music panel is the first child of the bottom container and is shown after the music
        // button is tapped.
        val panel = activity.findViewById<android.view.ViewGroup>(R.id.bottom_container).getChildAt(0)
        assertEquals(View.VISIBLE, panel.visibility)
        tap(panel, R.string.edit_music_local_p11)
        val local = shadowOf(activity).nextStartedActivityForResult
        assertEquals(561, local.requestCode)
        // a track longer than the 1 s template goes to the clip page first
        val long = AudioInfo("long.mp3", File(tmp.root, "long.mp3").path, 10, 5_000, 0, "audio/mpeg")
        shadowOf(activity).receiveResult(local.intent, Activity.RESULT_OK, Intent().putExtra("audioInfo", long))
        val clip = shadowOf(activity).nextStartedActivityForResult
        // A longer track opens CombineClipActivity under request code 582 before it is used.
        assertEquals(582, clip.requestCode)
        assertEquals(CombineClipActivity::class.java.name, clip.intent.component!!.className)
        // a shorter one is used as it is
        val short = AudioInfo("short.mp3", File(tmp.root, "short.mp3").path, 10, 500, 0, "audio/mpeg")
        // The earlier request's intent is reused; the editor takes the 500 ms track without
        // opening the clip page.
        shadowOf(activity).receiveResult(local.intent, Activity.RESULT_OK, Intent().putExtra("audioInfo", short))
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
        val current = ArrayList<View>()
        // Exactly one view in the panel names the chosen track.
        panel.findViewsWithText(current, "short.mp3", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, current.size)
        tap(panel, R.string.edit_use)
        assertEquals(View.GONE, panel.visibility)
    }

    /** The gallery's cell of the media file [name]. */
    private fun cell(view: View, name: String): PhotoView? {
        // Matching "/name" at the end of the path keeps a file such as "xnew.mp4" from matching
        // "new.mp4". The search is depth-first and returns the first match.
        if (view is PhotoView && (view.getTag(R.id.tag_photo_info) as? PhotoInfo)?._data?.endsWith("/$name") == true) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) cell(view.getChildAt(i), name)?.let { return it }
        return null
    }

    /**
     * A served MV template of a photo slot and two video slots, made from home with two videos and a photo: each
     * goes into its own slot, the task screen takes about a photo template's time, the export shows each
     * video slot's own clip from the clip's start, the video cells take a tap while paused, a video
     * slot takes videos on Replace, and the crop screen's cut of a clip reaches the export.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aVideoSlotIsReplacedFromVideosAndCropped() {
        TestMediaStore.install()
        // Stops any leftover auto-effect job, so the timing check below sees only this test's job.
        ComponentAutoEffectJob.stopTask(true)
        // Each video shows its first colour and then its second: clip.mp4 is magenta then cyan,
        // two.mp4 yellow then black.
        TestMediaStore.addVideo(app, "clip.mp4", durationMs = 4_000, color = Color.MAGENTA, then = Color.CYAN)
        TestMediaStore.addVideo(app, "two.mp4", durationMs = 2_000, color = Color.YELLOW, then = Color.BLACK)
        TestMediaStore.addPhoto(app, "photo.jpg", color = Color.GREEN)
        // the template is not on the device: the content server serves it, its slots one second each (from 0, 1 and 2 s)
        val server = ContentServer.start()
        // Remote requests now go to the local content server.
        ServerRequestManager.setRemoteConfigHost(server.url())
        // The package URL used below is the one returned by zip. Layers m1, m2 and m3 start at 0,
        // 1000 and 2000 ms within the 3000 ms template.
        val pkg = server.zip("/template/t17.7z", mapOf(
            "t17/layout.json" to ("""{"canvas_size":"{720,1280}","layers":[{"id":"m1","type":"media","editbale":1,"constraints":[0,0,0,0]},""" +
                """{"id":"m2","type":"media","editbale":1,"constraints":[0,0,0,0],"start":1000,"duration":1000},""" +
                """{"id":"m3","type":"media","editbale":1,"constraints":[0,0,0,0],"start":2000}]}""").toByteArray(),
            "t17/compose.json" to """{"width":64,"height":96,"duration":3000,"layers":[{"id":1,"engineType":1},{"id":2,"engineType":1},{"id":3,"engineType":1}]}""".toByteArray(),
            "t17/trigger.json" to "{}".toByteArray(), "t17/material.json" to "{\"version\":0}".toByteArray()))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the Internet capability, so code that checks it goes on to
        // download.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        val mv = TemplateItem(resId = 17, packageUrl = pkg, groupName = "Pop", extraObject = TemplateExtra("9:16", "t17", 3, 100, null, modelId = "m1"))
        // Home's group list holds one group, Pop, with this template alone.
        server.templates(mapOf("groupList" to listOf(mapOf("id" to 1, "groupName" to "Pop", "showName" to "Pop", "resourceList" to listOf(mv)))))
        // a VIP user (no interstitial before the gallery) opens home, taps the template and its preview's Make, which opens
        // the gallery, where the user picks the videos, then the photo
        AppConfigCache.setVip(true)
        RouterHelper.getInstance().build("/home/main").navigate(app)
        // navigate only starts the home intent; the activity is then built from it.
        val home = Robolectric.buildActivity(AiPhotoHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val groups = home.findViewById<RecyclerView>(R.id.rv_home_groups)
        waitFor("the home list") { groups.adapter!!.itemCount == 1 }
        // Taps the first tile of the first group's template row, which opens the detail screen.
        touch(home, groups.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.templates_list_rv)[0])
        val detail = Robolectric.buildActivity(DetailVerticalAct::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Make takes no second tap within half a second of the template's
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(detail, detail.findViewById(R.id.v_btn_bg))
        val gallery = Robolectric.buildActivity(GallerySingleActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        // The order of picks decides which slot each file fills. Each cell is waited for because
        // the gallery loads its media in the background, and the pick is sent through
        // GalleryCallback as the cell's tap would send it.
        for (name in listOf("clip.mp4", "two.mp4", "photo.jpg")) {
            var picked: PhotoView? = null
            waitFor(name) { cell(gallery.window.decorView, name)?.also { picked = it } != null }
            GalleryCallback.getCallback()!!.onPhotoEvent(PhotoEvent(picked!!.getTag(R.id.tag_photo_info) as PhotoInfo, "content"))
        }
        // its task screen prepares the template in about the time of a photo template, then the editor opens
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitFor("the task screen") {
            // Intents for other screens are skipped; only the start of CombineTaskActivity ends
            // the wait.
            shadowOf(gallery).nextStartedActivityForResult?.takeIf { it.intent.component?.className == CombineTaskActivity::class.java.name }?.also { started = it } != null
        }
        val task = Robolectric.buildActivity(CombineTaskActivity::class.java, started!!.intent).setup().get()
        var jobStart = 0L
        // Up to 900 turns of 200 ms of virtual time. jobStart is taken the first time the job is
        // seen running or finished. Once the task screen finishes, idling stops, so the clock,
        // which only this loop advances, stays at about the time of the finish.
        repeat(900) {
            if (jobStart == 0L && (ComponentAutoEffectJob.isAutoEffectRunning() || ComponentAutoEffectJob.isAutoEffectFinished())) jobStart = SystemClock.uptimeMillis()
            if (!task.isFinishing) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(20) }
        }
        // Fails with the elapsed milliseconds if the job was never seen or took 10,000 ms or more
        // of virtual time.
        assertTrue("${SystemClock.uptimeMillis() - jobStart} ms", jobStart > 0 && SystemClock.uptimeMillis() - jobStart < 10_000)
        // Passes the task screen's result to the gallery, which then starts the editor.
        shadowOf(gallery).receiveResult(started!!.intent, Activity.RESULT_OK, shadowOf(task).resultIntent)
        var open: Intent? = null
        waitFor("the editor") { shadowOf(gallery).nextStartedActivity?.takeIf { it.component?.className == CombineEditActivity::class.java.name }?.also { open = it } != null }
        val activity = Robolectric.buildActivity(CombineEditActivity::class.java, open).setup().get()
        waitForPreview(activity)
        // the editor lists the slots last layer first: the strip's first cell is the first video's, in m3
        val component = ComponentFactory.instance.melleZaComponent!!
        // Current media path of layer id; first() throws if the config has no such layer.
        fun slot(id: String) = component.getMelleZaStoryConfig()!!.elements!!.first { it.layerId == id }.localImageTargetPath!!
        // clip.mp4 went into m3, two.mp4 into m2 and the photo into m1.
        assertTrue(slot("m3").endsWith("/clip.mp4") && slot("m2").endsWith("/two.mp4") && !slot("m1").endsWith(".mp4"))
        val strip = activity.findViewById<RecyclerView>(R.id.photo_recycler_view)
        // More than two children means all three slots' cells are in the strip.
        waitFor("the photo strip") { strip.childCount > 2 }
        fun assertShows(frame: Bitmap, color: Int) {
            val pixel = frame.getPixel(frame.width / 2, frame.height / 2)
            // Compares red (shift 16), green (8) and blue (0) of the centre pixel, each within 39:
            // for example 0xFFFFFF00 against Color.YELLOW gives differences of 0, 0 and 0.
            assertTrue(Integer.toHexString(pixel), listOf(16, 8, 0).all { abs((pixel shr it and 255) - (color shr it and 255)) < 40 })
        }
        // paused, a tap on the photo cell and then on the video cells seeks the preview to each slot, which shows its own clip from its start
        ClickGuard.reset()
        // The first tap on the player pauses it, and the visible play icon confirms that.
        touch(activity, activity.findViewById(R.id.player_view))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_play).visibility)
        val preview = activity.findViewById<ViewGroup>(R.id.player_view)[0] as SlideView
        // Strip cells run m3, m2, m1, so cell 2 is the green photo, cell 1 two.mp4's first colour,
        // yellow, and cell 0 clip.mp4's first colour, magenta.
        for ((i, color) in listOf(2 to Color.GREEN, 1 to Color.YELLOW, 0 to Color.MAGENTA)) {
            ClickGuard.reset(); touch(activity, strip.getChildAt(i))
            assertShows(preview.currentFrame()!!, color)
        }
        // Taps the strip cell (default 0, the m3 video) and returns the content of the popup it
        // opens.
        fun popup(cell: Int = 0): View {
            ClickGuard.reset()
            touch(activity, strip.getChildAt(cell))
            return shadowOf(app).latestPopupWindow.contentView
        }
        // the slot's popup offers Crop, and Replace opens the gallery on videos as long as the slot's
        assertEquals(app.getString(R.string.str_edit_crop), popup().findViewById<TextView>(R.id.tv_crop).text.toString())
        popup().findViewById<View>(R.id.tv_replace).performClick()
        val replace = shadowOf(activity).nextStartedActivityForResult
        val config = replace.intent.getParcelableExtra<PickerConfig>("key_gallery_picker_config")!!
        assertTrue(config.enableVideo)
        // 4,000 ms, the length of clip.mp4, which fills that cell.
        assertEquals(4_000L, config.duration)
        // the gallery opened for the slot: the user picks another video
        TestMediaStore.addVideo(app, "new.mp4", durationMs = 4_000, dateAdded = 5000, color = Color.YELLOW)
        // Builds the gallery from the replace request, so it runs with that picker config.
        val replacing = Robolectric.buildActivity(GallerySingleActivity::class.java, replace.intent).setup().get()
        var item: PhotoView? = null
        waitFor("new.mp4") { cell(replacing.window.decorView, "new.mp4")?.also { item = it } != null }
        GalleryCallback.getCallback()!!.onPhotoEvent(PhotoEvent(item!!.getTag(R.id.tag_photo_info) as PhotoInfo, "content"))
        waitFor("the gallery's pick") { replacing.isFinishing }
        val picked = shadowOf(replacing).resultIntent.getParcelableExtra<AlbumReplaceDataParcelable>("key_gallery_rp_data")!!.path!!
        assertTrue(picked, picked.endsWith("new.mp4"))
        // The gallery's own result code and data are passed back unchanged.
        shadowOf(activity).receiveResult(replace.intent, shadowOf(replacing).resultCode, shadowOf(replacing).resultIntent)
        // m3 now holds the picked file's path.
        waitFor("the new clip in the template") { slot("m3") == picked }
        waitForPreview(activity)
        // Crop on the 1 s slot (two.mp4: yellow, then black): the crop screen's time line dragged to its end, 1 s, and Apply
        popup(1).findViewById<View>(R.id.tv_crop).performClick()
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VideoCropActivity::class.java.name, crop.intent.component!!.className)
        val cropping = Robolectric.buildActivity(VideoCropActivity::class.java, crop.intent).setup().get()
        val bar = cropping.findViewById<VideoTimeLineLayout>(R.id.video_crop_timeline).seekBar
        // The bar's position is taken in window coordinates because the events go to the window's
        // decor view.
        val at = IntArray(2).also { bar.getLocationInWindow(it) }
        // A drag along the bar's vertical middle from its left edge, through its middle, to its
        // right edge.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to bar.width / 2, MotionEvent.ACTION_UP to bar.width)) {
            val now = SystemClock.uptimeMillis()
            cropping.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x.toFloat(), at[1] + bar.height / 2f, 0))
        }
        touch(cropping, cropping.findViewById(R.id.video_crop_sure))
        waitFor("the crop") { cropping.isFinishing }
        val cut = shadowOf(cropping).resultIntent
        // The two-second clip cut for the one-second slot starts at 1,000 ms.
        assertEquals(1_000L, cut.getLongExtra("key_clip_start", 0))
        // the platform's retriever (a shadow) reads the cut file as a decoder would
        TestMediaStore.decode(File(cut.getStringExtra("key_clip_path")!!))
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, cut)
        // m2 now points at the cut file rather than two.mp4.
        waitFor("the cut clip in the template") { slot("m2") == cut.getStringExtra("key_clip_path") }
        waitForPreview(activity)
        touch(activity, activity.findViewById(R.id.tv_save))
        val saving = Robolectric.buildActivity(CombineSaveResActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        waitFor("the export") { saving.isFinishing }
        // Decodes the exported video named in the share intent into a list of frames.
        val frames = TestMediaStore.frames(File(shadowOf(saving).nextStartedActivity.getStringExtra("key_mv_path")!!))
        // the first second shows the photo of m1; m2 its cut's second colour from 100 ms on (the cut's lead-in), then m3 its new clip
        for ((frame, color) in listOf(frames[10] to Color.GREEN, frames[30] to Color.BLACK, frames[45] to Color.BLACK, frames[65] to Color.YELLOW)) assertShows(frame, color)
        // Stops the job again so it does not run into the next test.
        ComponentAutoEffectJob.stopTask(true)
    }
}
