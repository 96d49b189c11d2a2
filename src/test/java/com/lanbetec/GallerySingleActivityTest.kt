/*
 * Drives GallerySingleActivity under Robolectric from each way it is opened: a template's make
 * through TemplateLauncher, a slot pick through PickerLauncher, and a router banner. Each test
 * then checks the intent the gallery starts or the result it returns. Each test puts its own
 * photos or video into TestMediaStore, and the shadowed face detector finds a face only where a
 * photo's centre has the SKIN colour. pickNewest opens the gallery from a bare caller activity and
 * taps a cell that photoCell finds. waitFor pumps the main looper while loading and checks run on
 * other threads, and runTaskScreen carries a picked photo through CombineTaskActivity to the
 * editor.
 */
package com.lanbetec

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import aicloud.AiCloudServer
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.FaceDetector
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.RouterHelper
import com.cydelor.base.album.AlbumBannerData
import com.cydelor.base.album.AlbumReplaceDataParcelable
import com.cydelor.store.extension.model.TemplateExtra
import com.cydelor.store.extension.model.TemplateItem
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.TestMediaStore
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.util.ClickBehaviorUtils
import com.cydelor.base.album.PhotoInfo
import com.melnetor.gallery.data.VideoInfo
import com.melnetor.gallery.widget.PhotoView
import gallery.PickerConfig
import launcher.PickerLauncher
import launcher.TemplateLauncher
import java.io.File
import java.time.Duration
import kotlin.math.abs
import android.os.Environment
import com.cydelor.base.component.ComponentAutoEffectJob
import com.cydelor.base.bean.StaticElement
import com.cydelor.vibe.VibeApplication
import com.cydelor.edit.CombineEditActivity
import com.lanbetec.facefusion.CombineTaskActivity
import com.lanbetec.activity.FaceNoticeActivity
import android.widget.TextView
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import contentserver.ContentServer
import com.cydelor.base.net.ServerRequestManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import picture.editor.pictureeditor.pics.fx.R
import startup.StartupManager

/**
 * The plain Application is the default here, so VibeApplication's own start runs only in tests
 * whose Config names it; setUp starts StartupManager by hand for the rest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [GallerySingleActivityTest.ShadowFaceDetector::class])
class GallerySingleActivityTest {
    /** The device's face detector: a photo whose centre is skin-coloured shows one face there (eyes a tenth of the photo apart). */
    @Implements(FaceDetector::class)
    class ShadowFaceDetector {
        /**
         * The detector whose findFaces call is being answered; the Face constructor below takes it
         * as its argument.
         */
        @org.robolectric.annotation.RealObject lateinit var detector: FaceDetector
        @Implementation
        fun findFaces(bitmap: Bitmap, faces: Array<FaceDetector.Face?>): Int {
            // Only the centre pixel is compared. The mask keeps the high four bits of each colour
            // channel and drops alpha, so two channels match when they fall in the same block of
            // 16: 0x37 and 0x3A match, while 0x2F and 0x30 do not. Any other centre gives zero
            // faces.
            if (bitmap.getPixel(bitmap.width / 2, bitmap.height / 2) and 0xF0F0F0 != SKIN and 0xF0F0F0) return 0
            // a Face as the platform fills it (its fields are the platform's own)
            faces[0] = ReflectionHelpers.callConstructor(FaceDetector.Face::class.java, ReflectionHelpers.ClassParameter.from(FaceDetector::class.java, detector))
            // The face sits at the bitmap's centre with its eyes a tenth of the shorter side
            // apart. A 64×48 bitmap gives a midpoint of (32, 24) and an eye distance of 4.8.
            for ((field, value) in listOf("mMidPointX" to bitmap.width / 2f, "mMidPointY" to bitmap.height / 2f, "mEyesDist" to minOf(bitmap.width, bitmap.height) / 10f))
                ReflectionHelpers.setField(faces[0], field, value)
            // Only faces[0] is filled, and 1 is returned whatever the array's length.
            return 1
        }
    }

    /** The screen that opens the gallery in this test. */
    class NextScreen : Activity()

    /**
     * Read from Robolectric on each use, so it is the application built for the running test: a
     * plain Application unless the test's Config names VibeApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        /**
         * Run by hand because the plain Application's onCreate starts nothing; the grants let the
         * gallery read the media that TestMediaStore holds.
         */
        StartupManager.getInstance().init(app)
        TestMediaStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO)
        forgetLastTap()
    }

    /** The gallery drops a second tap on the same photo within 500 ms of real time: a tap of an earlier test or screen is none. */
    private fun forgetLastTap() = ClickBehaviorUtils.isDoubleClick(Int.MIN_VALUE)

    /**
     * Every template built here has resId 42, which tests check arrives on the next screen. Only
     * the category argument varies, and category 103 leads to the face notice in the face test.
     */
    private fun template(category: Int) =
        TemplateItem(resId = 42, extraObject = TemplateExtra("9:16", "t42", 1, category, null))

    /** Opens the gallery the way a template's "make" does, and taps the newest photo. */
    private fun pickNewest(newest: String = "new.jpg", open: (Activity) -> Unit): GallerySingleActivity {
        // A bare NextScreen is the caller, so the intents it records can only come from open.
        val caller = Robolectric.buildActivity(NextScreen::class.java).setup().get()
        open(caller)
        // Reads the caller's next started intent. If open already took one, as the face test does
        // with its notice screen, this is the one started after it.
        val intent = shadowOf(caller).nextStartedActivity
        assertEquals(GallerySingleActivity::class.java.name, intent.component?.className)
        val gallery = Robolectric.buildActivity(GallerySingleActivity::class.java, intent).setup().get()
        // Waits until the grid's adapter reports two items. Every test that calls this adds
        // exactly two media entries first, so the grid is filled before any cell is searched.
        waitFor { (gallery.findViewById<View>(R.id.recyclerview) as? RecyclerView)?.takeIf { it.adapter?.itemCount == 2 } }
        // Cleared again right before the cell tap, after whatever taps open made on other screens.
        forgetLastTap()
        // The cell lookup is itself retried through waitFor, so the tap waits until a cell for
        // that file exists in the view tree.
        waitFor { photoCell(gallery.window.decorView, newest) }.performClick()
        return gallery
    }

    /** The cell that shows the photo whose file is [name] (the grid's order is the gallery's). */
    private fun photoCell(view: View, name: String): PhotoView? {
        // Matches on the path's last segment together with its slash, so new.jpg does not match
        // renew.jpg. A view without a PhotoInfo tag never matches.
        if (view is PhotoView && (view.getTag(R.id.tag_photo_info) as? PhotoInfo)?._data?.endsWith("/$name") == true) return view
        // Depth first through the children in order, returning the first match found.
        if (view is ViewGroup) for (i in 0 until view.childCount) photoCell(view.getChildAt(i), name)?.let { return it }
        return null
    }

    @Test
    fun aTemplatesMakeGoesThroughTheGalleryToItsTaskScreen() {
        // The larger dateAdded makes new.jpg the newest photo, the one pickNewest taps by default.
        TestMediaStore.addPhoto(app, "old.jpg", dateAdded = 1000)
        TestMediaStore.addPhoto(app, "new.jpg", dateAdded = 2000)
        // the preview's (DetailVerticalAct) "make" hands the template to TemplateLauncher
        val gallery = pickNewest { TemplateLauncher.launch(template(1), it) }
        // This template's gallery starts the task screen with a plain start and finishes, which is
        // unlike the MV template below, where it waits for a result and stays open.
        val next = waitFor { shadowOf(gallery).nextStartedActivity }
        assertEquals(CombineTaskActivity::class.java.name, next.component?.className)
        assertEquals(42, next.getParcelableExtra<TemplateItem>("key_mv_entry_info")!!.resId)
        val photos = next.getStringArrayListExtra("intent_photo_path")!!
        assertEquals(1, photos.size)
        // The handed-on path must name a non-empty file, not just exist as a string.
        assertTrue(File(photos[0]).length() > 0)
        assertTrue(gallery.isFinishing)
    }

    /** The task screen the gallery waits for prepares the effects on the picked photo; the editor it leads to. */
    private fun runTaskScreen(gallery: GallerySingleActivity, what: String? = null): Intent {
        // Only a start for result of CombineTaskActivity counts, and the gallery must still be
        // open while it waits for that result.
        val started = waitFor { shadowOf(gallery).nextStartedActivityForResult?.takeIf { it.intent.component?.className == CombineTaskActivity::class.java.name } }
        assertEquals(209714, started.requestCode)
        assertFalse(gallery.isFinishing)
        val task = Robolectric.buildActivity(CombineTaskActivity::class.java, started.intent).setup().get()
        // Up to 900 steps of 200 ms on the looper's clock, 180 seconds in all. Each step also
        // sleeps 20 ms of real time so work on other threads can go on. Steps stop advancing the
        // clock once the task screen finishes.
        repeat(900) { if (!task.isFinishing) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(20) } }
        // what is the assertion message, so a failing cloud job names its actions.
        assertEquals(what, Activity.RESULT_OK, shadowOf(task).resultCode)
        // The task's own result intent is handed back to the gallery as a delivered result; only
        // after this does the gallery start the editor and finish.
        shadowOf(gallery).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(task).resultIntent)
        val editor = waitFor { shadowOf(gallery).nextStartedActivity?.takeIf { it.component?.className == CombineEditActivity::class.java.name } }
        assertTrue(gallery.isFinishing)
        return editor
    }

    @Test
    @Config(application = VibeApplication::class)
    fun anMvTemplatesMakeGoesThroughTheGalleryAndItsTaskScreenToTheEditorWithThePickedPhoto() {
        ComponentAutoEffectJob.stopTask(true)
        // Registers the data directory with 100,000 blocks, all of them free and available, so
        // free-space checks made while downloading and preparing pass.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)
        // new.jpg is both the newest photo and SKIN-coloured, so the default tap picks the photo
        // that the later assertSkin checks compare against.
        TestMediaStore.addPhoto(app, "new.jpg", color = SKIN, dateAdded = 2000)
        TestMediaStore.addPhoto(app, "old.jpg", dateAdded = 1000)
        // a served MV template, not on the device: its package holds one photo layer whose action segments it
        val server = ContentServer.start()
        // the download client is built once per process: built again now that the server's certificate is trusted
        ServerRequestManager.setRemoteConfigHost(server.url())
        // server.zip serves a package holding the given files at that path, and what it returns
        // becomes the template's packageUrl.
        val pkg = server.zip("/template/t77.7z", mapOf("t77/layout.json" to
            """{"canvas_size":"{720,1280}","layers":[{"id":"m1","type":"media","editbale":1,"constraints":[0.1,0.1,0.1,0.1],"actions":[{"type":"segment"}]}]}""".toByteArray()))
        // The active network is given the internet capability so that code which checks
        // connectivity before downloading finds one.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // modelId m1 is the id of the media layer in the layout above.
        val mv = TemplateItem(resId = 77, packageUrl = pkg, groupName = "Weekend Mix", extraObject = TemplateExtra("3:4", "t77", 1, 100, null, modelId = "m1"))
        val gallery = pickNewest { TemplateLauncher.launch(mv, it) }
        // the gallery waits for its task screen, which prepares the effects on the picked photo
        val started = waitFor { shadowOf(gallery).nextStartedActivityForResult?.takeIf { it.intent.component?.className == CombineTaskActivity::class.java.name } }
        assertEquals(209714, started.requestCode)
        assertFalse(gallery.isFinishing)
        val task = Robolectric.buildActivity(CombineTaskActivity::class.java, started.intent).setup().get()
        repeat(900) { if (!task.isFinishing) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(20) } }
        assertEquals(Activity.RESULT_OK, shadowOf(task).resultCode)
        shadowOf(gallery).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(task).resultIntent)
        val editor = waitFor { shadowOf(gallery).nextStartedActivity?.takeIf { it.component?.className == CombineEditActivity::class.java.name } }
        // The first element's target is the picked file and its effect output is a non-empty file;
        // the gallery list passed to the editor holds only that effect output.
        val effect = editor.getParcelableArrayListExtra<StaticElement>("elementList")!![0]
        assertTrue(effect.localImageTargetPath!!.endsWith("new.jpg") && File(effect.localImageEffectPath!!).length() > 0)
        assertEquals(listOf(effect.localImageEffectPath), editor.getStringArrayListExtra("gallerylist"))
        // The package is unpacked under the files directory by group name, with its space turned
        // into an underscore (Weekend Mix becomes Weekend_Mix), then by template code.
        assertTrue(File(app.filesDir, "template/Weekend_Mix/t77/layout.json").exists())
        // Exactly one request reached the package path, so the package was fetched only once in
        // the whole flow.
        assertEquals(1, server.requests().count { it.path == "/template/t77.7z" })
        assertTrue(gallery.isFinishing)
        // a second served template in the same session opens with its own photo
        val next = TemplateItem(resId = 78, packageUrl = server.zip("/template/t78.7z", mapOf("t78/layout.json" to
            """{"canvas_size":"{720,1280}","layers":[{"id":"m1","type":"media","editbale":1,"constraints":[0,0,0,0]}]}""".toByteArray())),
            groupName = "Hot", extraObject = TemplateExtra("3:4", "t78", 1, 100, null, modelId = "m1"))
        // old.jpg is tapped this time, and the element's target path confirms the second template
        // got that photo rather than the first template's pick.
        val gallery2 = pickNewest("old.jpg") { TemplateLauncher.launch(next, it) }
        val started2 = waitFor { shadowOf(gallery2).nextStartedActivityForResult?.takeIf { it.intent.component?.className == CombineTaskActivity::class.java.name } }
        val task2 = Robolectric.buildActivity(CombineTaskActivity::class.java, started2.intent).setup().get()
        repeat(900) { if (!task2.isFinishing) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(20) } }
        shadowOf(gallery2).receiveResult(started2.intent, Activity.RESULT_OK, shadowOf(task2).resultIntent)
        val editor2 = waitFor { shadowOf(gallery2).nextStartedActivity?.takeIf { it.component?.className == CombineEditActivity::class.java.name } }
        // The editor receives the second template, not the first, although both ran in the same
        // session.
        assertEquals(78, editor2.getParcelableExtra<TemplateItem>("key_mv_entry_info")!!.resId)
        assertTrue(editor2.getParcelableArrayListExtra<StaticElement>("elementList")!![0].localImageTargetPath!!.endsWith("old.jpg"))
        // served templates whose actions run in the AI cloud, made on the photo with a face (the program's AI host setting points at its stand-in)
        val cloud = AiCloudServer().apply { stepsPerJob = 1; waitTimeSeconds = 1 }.start()
        // The property is set only for this loop and cleared in finally, together with stopping
        // the server, so later tests do not reach this host.
        System.setProperty("host.cpi.example", cloud.host)
        try {
            // Each pair is the layer's action list and the cloud path its job must call. With
            // index i, the templates get resIds 79, 80 and 81.
            for ((i, job) in listOf(
                """{"type":"segment_face"},{"type":"live_portrait","modId":"lp1"}""" to "/livePortraitCreate",
                """{"type":"segment_clothes"},{"type":"cloudalgo","style":"aiGenerate","cloudalgoParams":"{\"effectType\":\"2301\"}"}""" to "/createAiStyleTask",
                """{"type":"tencent_face_fusion","projectId":"p1","modId":"f1","templateId":"2301"}""" to "/style/v1/videoFaceFusion",
            ).withIndex()) {
                val (actions, cloudPath) = job
                val id = 79 + i
                val ai = TemplateItem(resId = id, packageUrl = server.zip("/template/t$id.7z", mapOf("t$id/layout.json" to
                    """{"canvas_size":"{720,1280}","layers":[{"id":"m1","type":"media","editbale":1,"constraints":[0.1,0.1,0.1,0.1],"actions":[$actions]}]}""".toByteArray())),
                    groupName = "Hot", extraObject = TemplateExtra("3:4", "t$id", 1, 100, null, modelId = "m1"))
                // actions is passed to runTaskScreen as the message for its result check.
                val aiEffect = runTaskScreen(pickNewest { TemplateLauncher.launch(ai, it) }, actions)
                    .getParcelableArrayListExtra<StaticElement>("elementList")!![0]
                // the cloud's job was made from the picked photo, and its result is the layer's picture
                assertTrue(cloudPath, cloud.requests.any { it.endsWith(cloudPath) })
                // The last upload is decoded and its centre pixel checked, so the job was sent the
                // picked photo and not some other image.
                val sent = cloud.file(cloud.uploads.last())!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                assertSkin(sent.getPixel(sent.width / 2, sent.height / 2))
                // The layer's effect file keeps the skin colour at its centre, so the cloud result
                // became the layer's picture.
                val result = BitmapFactory.decodeFile(aiEffect.localImageEffectPath)
                assertSkin(result.getPixel(result.width / 2, result.height / 2))
            }
        } finally {
            cloud.stop()
            System.clearProperty("host.cpi.example")
        }
        ComponentAutoEffectJob.stopTask(true)
    }

    /**
     * Red, green and blue must each lie within 11 of SKIN's channel, strictly below 12, so a
     * channel off by 11 passes and one off by 12 fails. The failure message is the pixel in hex.
     */
    private fun assertSkin(pixel: Int) = assertTrue(Integer.toHexString(pixel),
        listOf(Color::red, Color::green, Color::blue).all { abs(it(pixel) - it(SKIN)) < 12 })

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anAiFaceTaskShowsItsPhotoNoticeAndTakesOnlyAPhotoWithAFace() {
        TestMediaStore.addPhoto(app, "face.jpg", color = SKIN, dateAdded = 1000)
        // sky.jpg is newer and blue, so the detector shadow finds no face in it; face.jpg is the
        // only SKIN-centred photo.
        TestMediaStore.addPhoto(app, "sky.jpg", color = Color.BLUE, dateAdded = 2000)
        // A face template's "make" shows the photo notice: its texts, examples and start button.
        val gallery = pickNewest("sky.jpg") { caller ->
            TemplateLauncher.launch(template(103), caller)
            // Takes the caller's first started intent, the notice screen, so that pickNewest's own
            // read afterwards gets the intent started after the start button.
            val notice = Robolectric.buildActivity(FaceNoticeActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val good = notice.findViewById<ViewGroup>(R.id.ll_good)
            assertEquals(5, good.childCount)
            assertTrue(good.getChildAt(0).layoutParams.height > 0)
            assertEquals(6, notice.findViewById<ViewGroup>(R.id.ll_bad).childCount)
            // FIND_VIEWS_WITH_TEXT collects views whose text contains the tip, so a count of one
            // means the tip is shown exactly once.
            val tips = ArrayList<View>().also { notice.window.decorView.findViewsWithText(it, app.getString(R.string.aigc_notice_tip), View.FIND_VIEWS_WITH_TEXT) }
            assertEquals(1, tips.size)
            notice.findViewById<TextView>(R.id.btn_start).apply { assertEquals(app.getString(R.string.aigc_notice_start), text) }.performClick()
        }
        // The newest photo shows no face (the picked file is read and checked): the gallery says so and stays.
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.gallery_no_face) } }
        // After the rejected photo, no screen is started and the gallery stays open.
        assertNull(shadowOf(gallery).nextStartedActivity)
        assertFalse(gallery.isFinishing)
        // The photo with a face goes on to the face task.
        photoCell(gallery.window.decorView, "face.jpg")!!.performClick()
        val next = waitFor { shadowOf(gallery).nextStartedActivity }
        // Category 103 is carried on to the next screen together with exactly one photo path.
        assertEquals(103, next.getParcelableExtra<TemplateItem>("key_mv_entry_info")!!.category)
        assertEquals(1, next.getStringArrayListExtra("intent_photo_path")!!.size)
    }

    @Test
    fun aPickForASlotReturnsThePickedPhoto() {
        TestMediaStore.addPhoto(app, "old.jpg", dateAdded = 1000)
        TestMediaStore.addPhoto(app, "new.jpg", dateAdded = 2000)
        // The slot index 2 given to PickerLauncher must come back unchanged in the result's
        // AlbumReplaceDataParcelable.
        val gallery = pickNewest { PickerLauncher.launch(PickerConfig(index = 2), it, 576) }
        // isFinishing.takeIf { it } is null while the gallery is open, so waitFor keeps pumping
        // until it finishes.
        waitFor { gallery.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        val data = shadowOf(gallery).resultIntent.getParcelableExtra<AlbumReplaceDataParcelable>("key_gallery_rp_data")!!
        assertEquals(2, data.index)
        assertTrue(File(data.path!!).exists())
    }

    @Test
    fun aTemplateOfTwoPhotosTakesOneWithTheCameraTile() {
        // FileProvider keeps the roots it read for an earlier test's app folders: read them again for this one.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        TestMediaStore.addPhoto(app, "new.jpg", dateAdded = 2000)
        // Both the camera feature and the camera permission are set so the camera tile can start a
        // capture.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val caller = Robolectric.buildActivity(NextScreen::class.java).setup().get()
        TemplateLauncher.launch(TemplateItem(resId = 43, extraObject = TemplateExtra("9:16", "t43", 2, 1, null)), caller)
        val gallery = Robolectric.buildActivity(GallerySingleActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        // The camera tile opens the camera app, which writes its photo where it is told.
        (waitFor { textView(gallery.window.decorView, app.getString(R.string.gallery_camera)) }.parent as View).performClick()
        val capture = shadowOf(gallery).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val photo = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // Written through the content resolver to the EXTRA_OUTPUT uri that the gallery passed, as
        // a camera app does; the result carries no data intent.
        app.contentResolver.openOutputStream(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(photo) }
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null)
        // The photo taken and one picked in the grid go on to the task screen, in that order.
        waitFor { photoCell(gallery.window.decorView, "new.jpg") }.performClick()
        val photos = waitFor { shadowOf(gallery).nextStartedActivity }.getStringArrayListExtra("intent_photo_path")!!
        assertEquals(2, photos.size)
        // The first path's bytes equal the written JPEG, so the taken photo is handed on unchanged
        // and ahead of the grid pick.
        assertTrue(File(photos[0]).readBytes().contentEquals(photo))
        assertTrue(photos[1].endsWith("/new.jpg"))
    }

    /**
     * Depth-first search for a TextView whose whole text equals text; partial matches do not
     * count.
     */
    private fun textView(view: View, text: String): TextView? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) textView(view.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun aVideoLongerThanItsSlotComesBackClipped() {
        // Ten seconds long against the three-second slot set below.
        TestMediaStore.addVideo(app, "clip.mp4", durationMs = 10_000)
        val caller = Robolectric.buildActivity(NextScreen::class.java).setup().get()
        PickerLauncher.launch(PickerConfig(index = 1, enableVideo = true, duration = 3_000, tabs = 273), caller, 576)
        val gallery = Robolectric.buildActivity(GallerySingleActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        // The gallery opens on its video tab; the video is picked as its cell reports a tap (its
        // thumbnail can't be decoded here).
        val video = waitFor { videoCell(gallery.window.decorView) }.getTag(R.id.tag_photo_info) as VideoInfo
        GalleryCallback.getCallback()!!.onPhotoEvent(PhotoEvent(video, "content"))
        waitFor { gallery.isFinishing.takeIf { it } }
        val data = shadowOf(gallery).resultIntent.getParcelableExtra<AlbumReplaceDataParcelable>("key_gallery_rp_data")!!
        assertTrue(data.isVideo)
        // The clipped copy is written under the gallery's cache directory, so its path starts
        // there and the file is not empty.
        assertTrue(data.path!!.startsWith(gallery.cacheDir.absolutePath))
        assertTrue(File(data.path!!).length() > 0)
    }

    /**
     * Returns the first PhotoView tagged with a VideoInfo, searching depth first.
     */
    private fun videoCell(view: View): PhotoView? {
        if (view is PhotoView && view.getTag(R.id.tag_photo_info) is VideoInfo) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) videoCell(view.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun aGalleryBannerOpensTheGalleryForItsTemplate() {
        val caller = Robolectric.buildActivity(NextScreen::class.java).setup().get()
        // Navigates by route path with a banner extra. The router must start the gallery with the
        // banner's template under key_gallery_template and mark its source as banner.
        RouterHelper.getInstance().build("/gallery/gallery")
            .withExtra("key_banner_single_data", AlbumBannerData(template(1), 0, "0", null))
            .navigate(caller)
        // Idled first so any work the navigation posted has run before the caller's started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(caller).nextStartedActivity
        assertEquals(42, intent.getParcelableExtra<TemplateItem>("key_gallery_template")!!.resId)
        assertEquals("banner", intent.getStringExtra("key_extra_from"))
    }

    @Test
    fun theLoadingDialogAskedForFromAWorkerThreadShowsOnTheMainThread() {
        val gallery = Robolectric.buildActivity(GallerySingleActivity::class.java).setup().get()
        var failure: Throwable? = null
        // A throwable on the worker thread would not fail the test by itself, so it is kept in
        // failure. join waits for the thread before the main looper is idled.
        Thread { try { gallery.showLoadingDialog() } catch (e: Throwable) { failure = e } }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(failure)
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog()!!.isShowing)
    }

    /** Runs the main looper until [probe] gives a value (loading and checks run off the main thread). */
    private fun <T> waitFor(probe: () -> T?): T {
        // Up to 3000 passes, each idling the main looper, trying probe and then sleeping 10 ms,
        // which adds up to about 30 seconds of sleep before it gives up. A null from probe means
        // not yet.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    companion object {
        /**
         * The colour the detector shadow treats as a face centre; it is also the colour of the
         * face photos and assertSkin's reference.
         */
        const val SKIN = 0xFFE8B898.toInt()
    }
}
