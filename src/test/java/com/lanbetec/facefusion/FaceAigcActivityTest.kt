/*
 * Runs FaceAigcActivity and the screens that lead to it under Robolectric, with every AI request
 * served by one AiCloudServer built once for the class. Each test builds its activities from
 * intents and then pumps the main looper in loops bounded by wall-clock time until an activity
 * start is recorded, either on the activity or on the application. Background threads finish the
 * work and post it back, so those loops drive each test forward. The cloud host is set as a system
 * property before StartupManager initializes and is cleared after every test. The tests cover a
 * style set that produces four portraits, the path from home through style choice and gallery
 * pick, which picked face the preview sends, and a request that ends with the limit tip.
 */
package com.lanbetec.facefusion

import aicloud.AiCloudServer
import android.app.Application
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.cydelor.base.AppConfigCache
import com.cydelor.base.RouterHelper
import com.cydelor.base.album.AlbumReplaceDataParcelable
import com.cydelor.base.net.LocalHostConfig
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.home.main.AiPhotoHomeActivity
import com.lanbetec.magic.MagicAiCreationActivity
import com.lanbetec.magic.MagicAiStyleActivity
import com.lanbetec.magic.MagicAiStyleDetailActivity
import com.cydelor.fxeditor.touch
import contentserver.ContentServer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.bean.MagicAiTemplate
import com.cydelor.base.view.aiface.AiFaceManager
import com.lanbetec.activity.aigcroop.AigcRoopOutputActivity
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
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
import org.robolectric.shadows.ShadowToast
import picture.editor.pictureeditor.pics.fx.R
import startup.StartupManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FaceAigcActivityTest {
    companion object {
        /**
         * Configured before start() so the running server serves jobs of one step with a
         * one-second wait; it lives for the whole class and only stopCloud stops it.
         */
        private val cloud = AiCloudServer().apply { stepsPerJob = 1; waitTimeSeconds = 1 }.start()

        @JvmStatic
        @AfterClass
        fun stopCloud() = cloud.stop()
    }

    @Before
    fun setUp() {
        // The cpi host setting points the app's AI client at the stand-in.
        System.setProperty("host.cpi.example", cloud.host)
        // Must follow the property above so startup finds the host already in place.
        StartupManager.getInstance().init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // Cleared so the host does not leak into later test classes in the same JVM.
        System.clearProperty("host.cpi.example")
    }

    @Test
    fun magicStyleSetRunsFourStylesAndOpensTheResults() {
        val app = RuntimeEnvironment.getApplication()
        // A 48x72 plain light-grey JPEG is enough here: the test only needs a decodable photo to
        // upload.
        val photo = File(app.cacheDir, "selfie.jpg")
        val bitmap = Bitmap.createBitmap(48, 72, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Five style ids go in, yet the assertions below expect exactly four distinct styles in
        // the results, so one listed id is never run.
        val template = MagicAiTemplate(groupId = "g1", displayName = "Retro", gender = 1, skin = 0,
            styleIdList = listOf("11", "12", "13", "14", "15"))
        val intent = Intent(app, FaceAigcActivity::class.java)
            .putExtra("face_fusion_from", "ARG_FROM_AIGCFACE_CHOOSE_STYLE")
            .putExtra("imagePath", photo.path)
            .putExtra("ARG_FACEAIGC_PARAMS", template)
        // setup() takes the activity through create, start and resume, which starts the
        // generation.
        val activity = Robolectric.buildActivity(FaceAigcActivity::class.java, intent).setup().get()
        var next: Intent? = null
        // A generous limit: the machine may be slow; the loop ends as soon as the screen opens.
        val end = System.currentTimeMillis() + 120_000
        while (next == null && System.currentTimeMillis() < end) {
            // idleFor advances the paused main looper by 500 ms and runs the tasks due, and the
            // short real sleep gives background threads time to post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
            // The router starts the screen from the activity, or from the app after its interceptors.
            next = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        }
        // If the deadline passed without a start, next!! throws and fails the test here.
        assertEquals(AigcRoopOutputActivity::class.java.name, next!!.component!!.className)
        val results = AiFaceManager.results()
        // The set collapses repeated style ids, so duplicate results of one style count once: 5
        // ids requested, 4 distinct expected.
        assertEquals(4, results.map { it.styleId() }.toSet().size)
        // The results page opens with the first picture; the others keep downloading.
        while (results.any { it.resultPath == null } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        // Each downloaded result must match the first uploaded file byte for byte.
        val uploaded = cloud.file(cloud.uploads.first())
        // resultPath!! throws if the loop above timed out before a download finished.
        results.forEach { assertArrayEquals(uploaded, File(it.resultPath!!).readBytes()) }

        // The captured intent is replayed to build the results screen with the extras it was
        // given.
        val output = Robolectric.buildActivity(AigcRoopOutputActivity::class.java, next).setup().get()
        // One list row per style is expected, the same four as above.
        assertEquals(4, output.findViewById<RecyclerView>(R.id.aigc_roop_results).adapter!!.itemCount)
    }

    /** Runs the main looper until [next] gives something. */
    private fun <T> waitFor(next: () -> T?): T {
        // Waits at most 120 s, and not at all when next() already answers on the first call.
        val end = System.currentTimeMillis() + 120_000
        var value = next()
        while (value == null && System.currentTimeMillis() < end) {
            // 200 ms steps are finer than the test loop above, so a screen is caught soon after it
            // posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
            value = next()
        }
        // On timeout value is still null and !! throws, so a stuck wait fails as a
        // NullPointerException, not an assertion message.
        return value!!
    }

    /** The texts [view] shows. */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Measures the whole window exactly at 1080x1920 and lays it out, so the height and width
     * assertions read real sizes and not the zeros of views never laid out.
     */
    private fun layOut(activity: Activity) = activity.window.decorView.run {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    @Test
    fun aStyleOfTheListPreviewsWithAPickedPhotoIntoFourPortraits() {
        val app = RuntimeEnvironment.getApplication()
        // The content server answers with one style group of five style ids, which the style list
        // and detail screens read.
        val server = ContentServer.start()
        server.styles(mapOf("styleGroupList" to listOf(mapOf("groupId" to "g1", "displayName" to "Retro", "styleIdList" to listOf("11", "12", "13", "14", "15")))))
        // Remote config, the AI host and VIP state are process-wide; the finally block puts the
        // host and VIP back for the other tests.
        ServerRequestManager.setRemoteConfigHost(server.url())
        System.setProperty("host.cpi.example", cloud.host)
        AppConfigCache.setVip(true)
        try {
            // home's magic entry opens the gender and skin choice: its choices and Continue say what they are
            RouterHelper.getInstance().build("/home/main").navigate(app)
            // The route is started from the application, so its intent is read from the
            // application's shadow.
            val home = Robolectric.buildActivity(AiPhotoHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            home.findViewById<View>(R.id.tv_home_magic).performClick()
            // visible() attaches the window, which layOut needs to give the views a size.
            val creation = Robolectric.buildActivity(MagicAiCreationActivity::class.java, waitFor { shadowOf(home).nextStartedActivity ?: shadowOf(app).nextStartedActivity }).setup().visible().get()
            layOut(creation)
            for ((id, text) in listOf(R.id.gender_female to R.string.magic_gender_female, R.id.gender_male to R.string.magic_gender_male,
                    R.id.gender_other to R.string.magic_gender_other, R.id.btn_continue to R.string.magic_continue)) {
                // Each view must show exactly one text, its own string, and no other TextView
                // inside it.
                assertEquals(listOf(app.getString(text)), texts(creation.findViewById(id)))
                assertTrue(creation.findViewById<View>(id).height > 0)
            }
            creation.findViewById<View>(R.id.btn_continue).performClick()
            // the lists come in before the screens show: on Android their answers arrive on the main thread
            val listScreen = Robolectric.buildActivity(MagicAiStyleActivity::class.java, waitFor { shadowOf(creation).nextStartedActivity ?: shadowOf(app).nextStartedActivity }).create()
            val list = listScreen.get()
            val styles = list.findViewById<RecyclerView>(R.id.style_list)
            // takeIf returns null until the adapter holds the single group the server lists, which
            // keeps waitFor looping.
            waitFor { styles.adapter!!.itemCount.takeIf { it == 1 } }
            listScreen.start().resume().visible()
            layOut(list)
            val item = styles.findViewHolderForAdapterPosition(0)!!.itemView
            assertTrue(item.width > 0 && item.height > 0)
            item.performClick()
            // The item tap starts the detail screen straight from the list activity, so no wait is
            // needed here.
            val detailScreen = Robolectric.buildActivity(MagicAiStyleDetailActivity::class.java, shadowOf(list).nextStartedActivity).create()
            val detail = detailScreen.get()
            // "Retro" is the displayName the content server gave the group, so this waits for the
            // server's answer to reach the screen.
            waitFor { detail.findViewById<TextView>(R.id.tv_style_name).text.takeIf { it == "Retro" } }
            detailScreen.start().resume().visible()
            // the style's page lays out in the pager, which takes the screen's free height; its buttons say what they do
            layOut(detail)
            val pager = detail.findViewById<ViewPager2>(R.id.view_pager)
            assertEquals(1, pager.adapter!!.itemCount)
            // Over 500 of the 1920 pixels confirms that the pager takes the free height rather
            // than collapsing.
            assertTrue(pager.height > 500)
            assertEquals(listOf(app.getString(R.string.magic_add_photo)), texts(detail.findViewById(R.id.btn_add_photo)))
            assertEquals(listOf(app.getString(R.string.magic_pro_button_text)), texts(detail.findViewById(R.id.layout_get_pro)))

            // the photo picked in the gallery is the face the portraits are made with
            detail.findViewById<View>(R.id.btn_add_photo).performClick()
            // The add-photo tap asks for a result, so the gallery intent is found among the
            // for-result starts.
            val gallery = shadowOf(detail).nextStartedActivityForResult
            val photo = File(app.cacheDir, "face.jpg")
            val bitmap = Bitmap.createBitmap(48, 72, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
            FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // Hands back the gallery's answer as the gallery would, carrying only the photo path
            // in AlbumReplaceDataParcelable.
            shadowOf(detail).receiveResult(gallery.intent, Activity.RESULT_OK,
                Intent().putExtra("key_gallery_rp_data", AlbumReplaceDataParcelable(photo.path, null, null)))
            detail.findViewById<View>(R.id.layout_get_pro).performClick()
            val aigc = waitFor { shadowOf(detail).nextStartedActivity ?: shadowOf(app).nextStartedActivity }
            assertEquals(FaceAigcActivity::class.java.name, aigc.component!!.className)
            // The picked photo's path must reach the generation screen unchanged.
            assertEquals(photo.path, aigc.getStringExtra("imagePath"))

            // Cleared so the wait below cannot return a start recorded earlier on the application.
            shadowOf(app).clearNextStartedActivities()
            val activity = Robolectric.buildActivity(FaceAigcActivity::class.java, aigc).setup().get()
            val result = waitFor { shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity }
            assertEquals(AigcRoopOutputActivity::class.java.name, result.component!!.className)
            // The server listed five ids, and four distinct styles are still expected.
            assertEquals(4, AiFaceManager.results().map { it.styleId() }.toSet().size)
        } finally {
            ServerRequestManager.setRemoteConfigHost(LocalHostConfig.host)
            AppConfigCache.setVip(false)
        }
    }

    @Test
    fun theFaceTappedAmongThePickedOnesIsTheOneThePreviewSends() {
        val app = RuntimeEnvironment.getApplication()
        val server = ContentServer.start()
        // This group lists four style ids, one fewer than the other tests use.
        server.styles(mapOf("styleGroupList" to listOf(mapOf("groupId" to "g1", "displayName" to "Retro", "styleIdList" to listOf("11", "12", "13", "14")))))
        ServerRequestManager.setRemoteConfigHost(server.url())
        AppConfigCache.setVip(true)
        try {
            // the style list's tap opens the style's page
            val detailScreen = Robolectric.buildActivity(MagicAiStyleDetailActivity::class.java,
                Intent(app, MagicAiStyleDetailActivity::class.java).putExtra("intent_magic_style_item_pos", 0)).create()
            val detail = detailScreen.get()
            waitFor { detail.findViewById<TextView>(R.id.tv_style_name).text.takeIf { it == "Retro" } }
            detailScreen.start().resume().visible()
            // two faces picked in the gallery, one after the other: the newest comes first
            val faces = listOf("first", "second").map { name ->
                File(app.cacheDir, "$name.jpg").also { photo ->
                    val bitmap = Bitmap.createBitmap(48, 72, Bitmap.Config.ARGB_8888).apply { eraseColor(if (name == "first") Color.LTGRAY else Color.DKGRAY) }
                    FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    // After the first pick the main add button may be hidden, so whichever add
                    // control is on screen is used.
                    val add = listOf(R.id.btn_add_photo, R.id.layout_add_photo_secondary).map { detail.findViewById<View>(it) }.first { it.isShown }
                    touch(detail, add)
                    shadowOf(detail).receiveResult(shadowOf(detail).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                        Intent().putExtra("key_gallery_rp_data", AlbumReplaceDataParcelable(photo.path, null, null)))
                }
            }
            // the user taps the first picked face, now second in the list, and previews twice
            val list = detail.findViewById<RecyclerView>(R.id.rv_images)
            layOut(detail)
            // Newest first, so position 1 holds the first photo; its image view is what the user
            // taps.
            touch(detail, list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.iv_image))
            // Two previews check that the tapped face stays chosen after the first preview starts.
            repeat(2) {
                // Without clearing, the second round could read the start recorded by the first.
                shadowOf(app).clearNextStartedActivities()
                touch(detail, detail.findViewById(R.id.layout_get_pro))
                val aigc = waitFor { shadowOf(detail).nextStartedActivity ?: shadowOf(app).nextStartedActivity }
                assertEquals(FaceAigcActivity::class.java.name, aigc.component!!.className)
                assertEquals(faces[0].path, aigc.getStringExtra("imagePath"))
            }
        } finally {
            ServerRequestManager.setRemoteConfigHost(LocalHostConfig.host)
            AppConfigCache.setVip(false)
        }
    }

    @Test
    fun limitCodeShowsTheLimitMessageAndClosesTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, FaceAigcActivity::class.java)
            .putExtra("face_fusion_from", "ARG_FROM_AIGCFACE_CHOOSE_STYLE")
            .putExtra("imagePath", File(app.cacheDir, "gone.jpg").path)
            .putExtra("ARG_FACEAIGC_PARAMS", MagicAiTemplate(styleIdList = listOf("1", "2", "3", "4")))
        val activity = Robolectric.buildActivity(FaceAigcActivity::class.java, intent).setup().get()
        // There is no wait loop here: the toast and the finish must come from a single run of the
        // tasks pending on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.face_aigc_strategy_limit_tips), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
