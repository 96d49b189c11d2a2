package com.cydelor.edit.aiphoto

import aicloud.AiCloudServer
import com.cydelor.ai.downloader.forgetUploadService
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.cydelor.base.AppConfigCache
import com.cydelor.base.dialog.ImagePreviewDialog
import com.cydelor.base.album.AlbumReplaceDataParcelable
import com.cydelor.base.view.LottieLoadingDialog
import com.cydelor.base.net.LocalHostConfig
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.common.utils.ClickGuard
import com.cydelor.fxeditor.touch
import com.cydelor.store.extension.model.TemplateItem
import com.google.android.gms.ads.MobileAds
import ads.AdManager
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import picture.editor.pictureeditor.pics.fx.R
import startup.StartupManager

/** The AI hug video: two photos stitched by the cloud, or one cropped, handed to the task screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiPhotoVideoHugActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val cloud = AiCloudServer().apply { stepsPerJob = 1 }.start()

    @Before
    fun setUp() {
        // Uploads go to the face api host, the stitch job to the app server that remote config names.
        System.setProperty("host.face-api.example", cloud.host)
        forgetUploadService()
        StartupManager.getInstance().init(app)
        ServerRequestManager.setRemoteConfigHost(cloud.host)
        ClickGuard.reset()
        AppConfigCache.setVip(true)
        // a device on the internet
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() {
        System.clearProperty("host.face-api.example")
        ServerRequestManager.setRemoteConfigHost(LocalHostConfig.host)
        AppConfigCache.setVip(false)
        MobileAds.holdLoads = false
        cloud.stop()
    }

    private fun photo(name: String, width: Int, color: Int): String = File(app.cacheDir, "$name.jpg").also { file ->
        val bitmap = Bitmap.createBitmap(width, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }.path

    /** Clicks a slot and answers the gallery it opens with the photo. */
    private fun pick(activity: Activity, slot: Int, path: String) {
        ClickGuard.reset()
        activity.findViewById<View>(slot).performClick()
        val gallery = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity // the same start, in the list of all starts
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
            Intent().putExtra("key_gallery_rp_data", AlbumReplaceDataParcelable(path, null, null)))
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun generate(activity: Activity): Intent {
        ClickGuard.reset()
        activity.findViewById<View>(R.id.ad_container).performClick()
        var next: Intent? = null
        val end = System.currentTimeMillis() + 60_000
        while (next == null && System.currentTimeMillis() < end) {
            // The screen's clock stays put: the stitch polls once a second, and a clock run ahead of
            // the cloud's answers would send a second query whose answer starts the task screen again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            next = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        }
        return next!!
    }

    @Test
    fun twoPhotosAreStitchedByTheCloudAndOnePhotoIsCroppedForTheTaskScreen() {
        val intent = Intent(app, AiPhotoVideoHugActivity::class.java)
            .putExtra("key_mv_entry_info", TemplateItem(resId = 77, groupName = "Hug"))
        // Visible: the crop view is laid out, and crops only once it has a size.
        val activity = Robolectric.buildActivity(AiPhotoVideoHugActivity::class.java, intent).setup().visible().get()

        pick(activity, R.id.card_filter, photo("left", 100, Color.RED))
        pick(activity, R.id.card_sticker, photo("right", 140, Color.BLUE))
        val stitched = generate(activity)
        assertEquals("AIVideo", stitched.getStringExtra("face_fusion_from"))
        val sent = stitched.getStringArrayListExtra("intent_photo_path")!!.single()
        // The cloud's stitch of the two uploads, downloaded: side by side, 100 + 140 wide.
        assertEquals(2, cloud.uploads.size)
        assertTrue(cloud.requests.any { it.endsWith("/stitchImage/queryTask") })
        assertEquals(cloud.requests.last { it.startsWith("/files/") }.substringAfterLast("/"), File(sent).name)
        assertEquals(240, BitmapFactory.decodeFile(sent).width)

        // The one-photo tab sends the photo cropped to the chosen ratio.
        ClickGuard.reset()
        activity.findViewById<View>(R.id.frame_top).performClick()
        pick(activity, R.id.frame_toolbar, photo("solo", 200, Color.GREEN))
        val cropped = generate(activity).getStringArrayListExtra("intent_photo_path")!!.single()
        // The duo template's first ratio, 9:16, taken whole from the middle of the 200 x 120 photo.
        val bitmap = BitmapFactory.decodeFile(cropped)
        assertEquals(120, bitmap.height)
        assertEquals(67, bitmap.width)
    }

    /** The duo template at the phone's size: once both photos make the card grow, the rows under it still take a finger. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts as wide as on a device
    fun theRowsUnderTheGrownCardTakeAFinger() {
        val intent = Intent(app, AiPhotoVideoHugActivity::class.java)
            .putExtra("key_mv_entry_info", TemplateItem(resId = 77, groupName = "Hug"))
        val activity = Robolectric.buildActivity(AiPhotoVideoHugActivity::class.java, intent).setup().visible().get()
        for ((card, photo) in listOf(R.id.card_filter to photo("left", 100, Color.RED), R.id.card_sticker to photo("right", 140, Color.BLUE))) {
            touch(activity, activity.findViewById(card))
            val gallery = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                Intent().putExtra("key_gallery_rp_data", AlbumReplaceDataParcelable(photo, null, null)))
            idle()
        }
        val card = activity.findViewById<View>(R.id.cl_images)
        val small = activity.resources.getDimensionPixelSize(R.dimen.ai_hug_multi_image_height)
        val confirm = activity.findViewById<View>(R.id.subtitle_text)
        assertTrue(card.layoutParams.height > small && confirm.isShown)
        // Confirm shrinks the card back, Adjust grows it again with Confirm under it
        touch(activity, confirm)
        idle()
        assertTrue(card.layoutParams.height == small && !confirm.isShown)
        touch(activity, activity.findViewById(R.id.value_text))
        idle()
        assertTrue(card.layoutParams.height > small && confirm.isShown)
        touch(activity, activity.findViewById(R.id.frame_top))
        assertTrue(activity.findViewById<View>(R.id.card_text).isShown)
        touch(activity, activity.findViewById(R.id.frame_right))
        assertTrue(activity.findViewById<View>(R.id.card_filter).isShown)
    }

    /** The photo preview, restored with its screen (recreated by a configuration change or brought back after the process was killed), shows the photo again. */
    @Test
    fun thePhotoPreviewShowsThePhotoAgainWhenItsScreenIsRecreated() {
        val intent = Intent(app, AiPhotoVideoHugActivity::class.java)
            .putExtra("key_mv_entry_info", TemplateItem(resId = 77, groupName = "Hug"))
        val controller = Robolectric.buildActivity(AiPhotoVideoHugActivity::class.java, intent).setup().visible()
        pick(controller.get(), R.id.card_filter, photo("left", 100, Color.RED))
        ClickGuard.reset()
        controller.get().findViewById<View>(R.id.icon_flip).performClick()
        idle()
        controller.recreate()
        val dialog = (controller.get().supportFragmentManager.findFragmentByTag("ImagePreviewDialog") as ImagePreviewDialog).dialog!!
        val image = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
        val end = System.currentTimeMillis() + 10_000
        while (image.drawable == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("the restored preview shows the photo", image.drawable != null)
    }

    /** A reward ad asked for while the resume-time preload is still loading waits for that load, with its dialog. */
    @Test
    fun aRewardAdAskedForDuringTheResumePreloadShowsItsLoadingDialog() {
        AppConfigCache.setVip(false)
        MobileAds.holdLoads = true
        val intent = Intent(app, AiPhotoVideoHugActivity::class.java)
            .putExtra("key_mv_entry_info", TemplateItem(resId = 77, groupName = "Hug"))
        val activity = Robolectric.buildActivity(AiPhotoVideoHugActivity::class.java, intent).setup().get()
        idle()
        assertTrue(AdManager.isLoading(activity.sceneKey))
        activity.showRewardAd {}
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is LottieLoadingDialog && dialog.isShowing)
        // the held load runs out now, so the SDK holds no listener of this screen into the next test
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(!AdManager.isLoading(activity.sceneKey) && !dialog.isShowing)
    }
}
