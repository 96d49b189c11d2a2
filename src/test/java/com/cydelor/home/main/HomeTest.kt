/*
 * Runs the home screen, and the screens it leads to, against local servers: a content server taken
 * per test that serves groups, banners and files, and an AI cloud server shared by the class.
 * Helpers build screens as the program would: open navigates the router and builds the started
 * activity, home serves three groups and waits for their rows, preview taps a template and keeps
 * its controller, and make taps the preview's make button. The tests then follow intents from
 * screen to screen, drive lifecycles by hand and pump the main looper to check ads, search,
 * promotions, deep links, banners, AI tasks and reports.
 */
package com.cydelor.home.main

import android.app.Activity
import aicloud.AiCloudServer
import android.Manifest
import android.os.Environment
import org.robolectric.shadows.ShadowStatFs
import com.cydelor.base.view.aiface.AiFaceClientProvider
import com.cydelor.base.view.aiface.AiFaceState
import com.cydelor.store.extension.model.TemplateExtra
import com.lanbetec.facefusion.PreviewFusionActivity
import android.graphics.Bitmap
import android.graphics.Color
import android.view.ViewGroup
import com.cydelor.base.album.PhotoInfo
import com.cydelor.edit.aiphoto.AiPhotoCropActivity
import com.lanbetec.facefusion.CombineTaskActivity
import com.melnetor.gallery.TestMediaStore
import com.melnetor.gallery.widget.PhotoView
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.RouterHelper
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.common.utils.PreferenceUtils
import com.cydelor.home.detail.DetailVerticalAct
import contentserver.ContentServer
import com.cydelor.base.manager.TemplateListManager
import androidx.fragment.app.DialogFragment
import com.cydelor.home.promotion.BeatSalesPromotionActivity
import java.io.File
import android.widget.EditText
import android.view.inputmethod.EditorInfo
import com.cydelor.home.BeatlySearchActivity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.cydelor.base.AppConfigCache
import com.cydelor.common.utils.ClickGuard
import java.time.Duration
import com.cydelor.store.extension.model.TemplateItem
import com.lanbetec.GallerySingleActivity
import com.cydelor.base.view.banner.HomeBannerView
import com.cydelor.base.view.banner.Banner
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import ads.AdManager
import org.robolectric.Shadows.shadowOf
import picture.editor.pictureeditor.pics.fx.R

/** Home under the program's start, on the templates the content server replacement serves. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Taken from ContentServer.start() before every test; everything a test serves goes through
     * it.
     */
    private lateinit var server: ContentServer
    /**
     * Read afresh on each use, so it always names the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /** The last preview opened, to take it through the user's leaving and coming back. */
    private lateinit var previewScreen: ActivityController<DetailVerticalAct>

    companion object {
        /** The AI cloud stand-in, the program's face api host (a setting read at its start). */
        private val cloud = AiCloudServer().apply { waitTimeSeconds = 1 }

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The content server is started once here and is taken again for each test in setUp.
            ContentServer.start()
            cloud.start()
            System.setProperty("host.face-api.example", cloud.host)
        }

        @AfterClass
        @JvmStatic
        fun stopCloud() {
            cloud.stop()
            // Clearing the property keeps this class's face API host out of other test classes run
            // in the same process.
            System.clearProperty("host.face-api.example")
        }
    }

    @Before
    fun setUp() {
        server = ContentServer.start()
        ServerRequestManager.setRemoteConfigHost(server.url())
        PreferenceUtils.putLong(app, "SP_KEY_AI_PHOTO_HOME_LIST", -1L)
        // ClickGuard drops taps that come too soon after another tap, so it is reset to keep a
        // previous test's taps from swallowing this test's first tap.
        ClickGuard.reset()
        // a device on the internet
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Only the internet capability is added, on the currently active network, and the shadowed
        // connectivity service then reports that.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() = AppConfigCache.setVip(false)

    private fun waitUntil(done: () -> Boolean) {
        // Polls the same way as the start test, but for up to 30 seconds, because these tests wait
        // on longer network and file work.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /**
     * Builds one group map in the form the content server serves. Each resource id becomes a
     * template with that id, the group's name and a JSON name. Example: group(3, "Retro", 31)
     * gives one template, resId 31, shown as "Retro 31", and group(2, "Empty") gives an empty
     * resourceList.
     */
    private fun group(id: Int, name: String, vararg resIds: Int) = mapOf("id" to id, "groupName" to name, "showName" to name,
        "resourceList" to resIds.map { mapOf("id" to it, "resId" to it, "groupName" to name, "resShowName" to """{"en":"$name $it"}""", "iconUrl" to "") })

    /** Opens [path] as the program does and builds the screen it starts. */
    private fun open(path: String): Activity {
        // The route is navigated from the application context, so the start is recorded on the
        // application's shadow and the intent is read from there, not from an activity.
        RouterHelper.getInstance().build(path).navigate(app)
        val intent: Intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Home on the server's groups, its rows laid out. */
    private fun home(vararg more: Map<String, Any>): Pair<Activity, RecyclerView> {
        // Three groups are served, but the wait below expects only two rows. The group without
        // templates gets no row, which leaves Trending at row 0 and Retro at row 1; make and the
        // tests' row indexes rely on that order.
        server.templates(mapOf("groupList" to listOf(group(1, "Trending", 11, 12), group(2, "Empty"), group(3, "Retro", 31)) + more))
        val home = open("/home/main")
        assertEquals(AiPhotoHomeActivity::class.java, home.javaClass)
        val list = home.findViewById<RecyclerView>(R.id.rv_home_groups)
        waitUntil { list.adapter!!.itemCount == 2 }
        // A full layout binds the rows' view holders; before it, findViewHolderForAdapterPosition
        // would return null.
        layOut(home.window.decorView)
        return home to list
    }

    /** A template of a row opens its preview as the program does. */
    private fun preview(home: Activity, list: RecyclerView, row: Int, index: Int): DetailVerticalAct {
        val templates = list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<RecyclerView>(R.id.templates_list_rv)
        // The nested list gets an exact width of 1080 and a height spec of 0, which is
        // unspecified, and is then placed in a 1080 by 600 frame so its first cells exist and can
        // be clicked.
        templates.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        templates.layout(0, 0, 1080, 600)
        templates.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(DetailVerticalAct::class.java.name, intent.component?.className)
        // The controller is kept in previewScreen so that later steps can pause, stop, restart or
        // destroy this same preview.
        previewScreen = Robolectric.buildActivity(DetailVerticalAct::class.java, intent).setup()
        val detail = previewScreen.get()
        layOut(detail.window.decorView)
        // Idling runs the preview's posted start-up work before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle()
        return detail
    }

    /**
     * Lays a view out as a 1080 by 1920 screen, so list rows are bound and clicks land on views
     * that have been laid out.
     */
    private fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    @Test
    fun homeListsTheServerTemplatesAndOpensTheirPreview() {
        val (home, list) = home()
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Trending", first.findViewById<TextView>(R.id.tv_group_name).text.toString())
        assertEquals(2, first.findViewById<RecyclerView>(R.id.templates_list_rv).adapter!!.itemCount)
        val detail = preview(home, list, 0, 1)
        // Row 0, position 1 is Trending's second template, resId 12, whose served name is
        // "Trending 12".
        assertEquals("Trending 12", detail.findViewById<TextView>(R.id.tv_group_name).text.toString())
    }

    /** Make in the preview of Retro's template; the gallery screen it opens. */
    private fun make(start: Pair<Activity, RecyclerView> = home()): Pair<DetailVerticalAct, () -> Intent?> {
        val (home, list) = start
        // Row 1, position 0 is Retro's only template, resId 31.
        val detail = preview(home, list, 1, 0)
        // A second tap within half a second is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        detail.findViewById<View>(R.id.v_btn_bg).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The lambda is called later, possibly after an ad has closed. It checks the preview's
        // shadow first and then the application's, because the gallery may be started from either.
        return detail to { shadowOf(detail).nextStartedActivity ?: shadowOf(app).nextStartedActivity }
    }

    @Test
    fun makeInThePreviewOpensTheGalleryForTheTemplateOfAVip() {
        AppConfigCache.setVip(true)
        val gallery = make().second()!!
        assertEquals(GallerySingleActivity::class.java.name, gallery.component?.className)
        // For a VIP, the gallery is started as soon as make is tapped and carries template 31.
        assertEquals(31, gallery.getParcelableExtra<TemplateItem>("key_gallery_template")!!.resId)
    }

    @Test
    fun makeShowsTheInterstitialFirstToAFreeUser() {
        val (_, next) = make()
        // While the interstitial is up, nothing has been started yet; the gallery follows only
        // once the ad is closed.
        assertNull(next())
        closeAd()
        assertEquals(GallerySingleActivity::class.java.name, next()!!.component?.className)
    }

    /** Closes the full-screen ad in front. */
    private fun closeAd() {
        val close = ArrayList<View>()
        // Searches the latest dialog's whole view tree for views whose text is "Close" and taps
        // the first one; the idle that follows lets the close's callbacks start the next screen.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT)
        close.first().performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun backFromTheGalleryToThePreviewShowsItsReturnAdToAFreeUserOnly() {
        val (detail, next) = make()
        // This closes the interstitial from make; the first loop pass then uses the gallery that
        // it led to.
        closeAd()
        // The free pass runs first and closes its return ad; the VIP pass then repeats make and
        // the way back, and expects no ad.
        for (vip in listOf(false, true)) {
            if (vip) {
                // the user subscribes and makes the template again: no interstitial, no return ad
                AppConfigCache.setVip(true)
                // One second on the clock clears the click guard left by the first make tap.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                detail.findViewById<View>(R.id.v_btn_bg).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            backFromGallery(next())
            // isShowing("77") is this test's check for the return ad: it must be showing for the
            // free user and not for the VIP.
            assertEquals(!vip, AdManager.isShowing("77"))
            if (!vip) closeAd()
        }
    }

    /** The gallery that make opened, left back to the preview. */
    private fun backFromGallery(intent: Intent?) {
        val gallery = Robolectric.buildActivity(GallerySingleActivity::class.java, intent).setup()
        // Pausing and stopping the preview, backing out of the gallery and then restarting and
        // resuming the preview follows the lifecycle order of a real return. Whatever the preview
        // does on coming back has therefore run before the caller's assertion.
        previewScreen.pause().stop()
        gallery.get().onBackPressed()
        gallery.pause()
        previewScreen.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anotherPreviewShowsNoReturnAdOnItsFirstOpen() {
        val start = home()
        val (detail, next) = make(start)
        // the make's interstitial, then the return ad of the way back from the gallery
        closeAd()
        // The way back from the gallery shows the return ad, which is closed at once.
        backFromGallery(next())
        closeAd()
        // the user closes the preview and, a while later, with a return ad loaded, opens another template's
        detail.onBackPressed()
        previewScreen.pause().stop().destroy()
        // Five seconds on the clock give the next return ad time to load, and the assertion
        // confirms it is ready before the other preview opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(AdManager.isReady("77"))
        // Trending's second template has not been previewed earlier in this test, and on this
        // first open it must hold back the ad that is ready.
        preview(start.first, start.second, 0, 1)
        assertFalse(AdManager.isShowing("77"))
    }

    @Test
    fun searchFromHomeFindsTemplatesByNameAndSaysWhenNoneMatch() {
        val (home, _) = home()
        home.findViewById<View>(R.id.tv_home_search).performClick()
        val intent = shadowOf(home).nextStartedActivity
        val search = Robolectric.buildActivity(BeatlySearchActivity::class.java, intent).setup().get()
        val field = search.findViewById<EditText>(R.id.et_search)
        field.setText("retro")
        // The editor action is sent straight to the field, as the keyboard's search key would send
        // it.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.findViewById<RecyclerView>(R.id.rv_search)
        assertEquals(View.VISIBLE, results.visibility)
        // the one template of "Retro", and the banner slot when the search banner is on
        assertEquals(if (search.isBannerOpen) 2 else 1, results.adapter!!.itemCount)
        field.setText("nothing like it")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A query that matches no template name shows the no-result text and hides the list.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.tv_no_result).visibility)
        assertEquals(View.GONE, results.visibility)
    }

    @Test
    fun thePromotionPopupOpensThePromotionWhichDownloadsItsPicturesAndListsItsTemplates() {
        AppConfigCache.setVip(true)
        // Serves a zip holding four one-byte pictures and returns the URL it is served under; the
        // promotion group points to that URL.
        val zip = server.zip("/files/promo7.zip", listOf("top", "center", "bottom", "social")
            .associate { "picture/$it.png" to byteArrayOf(1) })
        // Adding this map replaces the resourceList that group built, so the three templates lose
        // their shown names and each carries the route to the promotion screen; groupType 121 and
        // the zip URL are added as served fields.
        val sale = group(7, "Sale", 71, 72, 73) + mapOf("groupType" to 121, "shopImgUrl" to zip,
            "resourceList" to listOf(71, 72, 73).map { mapOf("id" to it, "resId" to it, "router" to "/home/promotion") })
        val (home, _) = home(sale)
        // The test expects home to show the promotion group in a dialog fragment tagged
        // "home_banner_dialog", whose banner image opens the promotion.
        val popup = (home as AiPhotoHomeActivity).supportFragmentManager.findFragmentByTag("home_banner_dialog") as DialogFragment
        popup.requireView().findViewById<View>(R.id.iv_banner).performClick()
        val intent = shadowOf(home).nextStartedActivity
        val promotion = Robolectric.buildActivity(BeatSalesPromotionActivity::class.java, intent).setup().get()
        val templates = promotion.findViewById<RecyclerView>(R.id.promotion_templates)
        waitUntil { templates.adapter?.itemCount == 3 }
        assertEquals(View.VISIBLE, promotion.findViewById<View>(R.id.promotion).visibility)
        // The zip is unpacked under filesDir/promotion/ followed by the group id, 7 here, keeping
        // the entry paths inside it.
        assertTrue(File(app.filesDir, "promotion/7/picture/top.png").exists())
    }

    @Test
    fun aDeferredDeepLinkOpensItsTemplateOnceTheTemplatesAreIn() {
        // The deep-link id is stored before home opens, so home acts on it once the served
        // templates arrive.
        AppConfigCache.setDeeplinkResId("12")
        val (home, _) = home()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(DetailVerticalAct::class.java.name, intent.component?.className)
        // The template list manager's current position must point at template 12 among the
        // filtered items, and the stored id must then read back empty, so the link is used only
        // once.
        assertEquals(12, TemplateListManager.getFilteredItems()!![TemplateListManager.currentDetailPosition()].resId)
        assertEquals("", AppConfigCache.getDeeplinkResId(""))
    }

    @Test
    fun viewAllOpensTheWholeGroupInAGrid() {
        val (home, list) = home()
        // Row 0's view-all opens Trending's whole group, both of its templates, in a grid screen.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ll_view_all).performClick()
        val intent = shadowOf(home).nextStartedActivity
        val group = Robolectric.buildActivity(AiPhotoTemplatesActivity::class.java, intent).setup().get()
        assertEquals("Trending", group.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(2, group.findViewById<RecyclerView>(R.id.rv_templates).adapter!!.itemCount)
    }

    @Test
    fun theServerBannersShowOnHomeAndAWebBannerOpensItsPage() {
        // One web banner is served; its destination URL is expected to reach the web screen under
        // the "http" extra.
        server.banners(listOf(mapOf("scm" to "s1", "destinationUrl" to "https://example.org/sale", "bannerImg" to "http://x/b.png")))
        val (home, _) = home()
        val banner = home.findViewById<HomeBannerView>(R.id.home_banner_view)
        // Banners load separately from the rows, so the test waits for the banner view and then
        // lays the screen out again now that the banner is visible.
        waitUntil { banner.visibility == View.VISIBLE }
        layOut(home.window.decorView)
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child, and the current
        // page's view is looked up there.
        val pager = home.findViewById<Banner<*, *>>(R.id.banner_container).viewPager2!!
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
        page.performClick()
        val web = shadowOf(home).nextStartedActivity
        assertEquals("https://example.org/sale", web.getStringExtra("http"))
    }

    /** The next screen [activity] starts (itself, or through the router from the app), once it has. */
    private fun started(activity: Activity): Intent {
        // Robolectric hands out each started intent only once, so the first one found is kept in
        // next instead of being read again; both the activity's shadow and the application's are
        // checked.
        var next: Intent? = null
        waitUntil { (next ?: shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity).also { next = it } != null }
        return next!!
    }

    /** The gallery's cell that shows the photo whose file is [name]. */
    private fun photoCell(view: View, name: String): PhotoView? {
        // Searches depth-first: a PhotoView matches when its tag holds a PhotoInfo whose path ends
        // in "/" plus name. The first match is returned, or null if there is none.
        if (view is PhotoView && (view.getTag(R.id.tag_photo_info) as? PhotoInfo)?._data?.endsWith("/$name") == true) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) photoCell(view.getChildAt(i), name)?.let { return it }
        return null
    }

    @Test
    fun anAiToolBannerOpensItsToolOnThePhotoPickedInTheGalleryAndTheToolItsTask() {
        AppConfigCache.setVip(true)
        TestMediaStore.install()
        // Read permissions are granted so the gallery can list the media store's photo.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO)
        TestMediaStore.addPhoto(app, "me.jpg", dateAdded = 1000)
        // a photo big enough for the tool's crop
        File(app.filesDir, "me.jpg").outputStream().use {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Template 51 is the tool the banner carries; the banner goes to the gallery first and
        // names the preview route as its second destination.
        val tool = mapOf("id" to 51, "resId" to 51, "resShowName" to """{"en":"Enhance"}""", "extraObject" to mapOf("category" to 1401))
        server.banners(listOf(mapOf("scm" to "s2", "destinationUrl" to "/gallery/gallery", "bannerImg" to "http://x/b.png",
            "data" to mapOf("template" to tool, "secondDestinationUrl" to "/edit/aiphotopreview"))))
        val (home, _) = home()
        val banner = home.findViewById<HomeBannerView>(R.id.home_banner_view)
        waitUntil { banner.visibility == View.VISIBLE }
        layOut(home.window.decorView)
        val pager = home.findViewById<Banner<*, *>>(R.id.banner_container).viewPager2!!
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.performClick()
        val picker = started(home)
        assertEquals(GallerySingleActivity::class.java.name, picker.component?.className)
        val gallery = Robolectric.buildActivity(GallerySingleActivity::class.java, picker).setup().get()
        var cell: PhotoView? = null
        // Gallery cells load in the background, so the test waits for the cell showing me.jpg
        // before tapping it.
        waitUntil { photoCell(gallery.window.decorView, "me.jpg")?.also { cell = it } != null }
        cell!!.performClick()
        // after the pick the banner's tool opens, on the photo
        val next = started(gallery)
        assertEquals(AiPhotoCropActivity::class.java.name, next.component!!.className)
        // The crop screen receives the banner's template, resId 51, under key_mv_entry_info.
        assertEquals(51, next.getParcelableExtra<TemplateItem>("key_mv_entry_info")!!.resId)
        val crop = Robolectric.buildActivity(AiPhotoCropActivity::class.java, next).setup().visible().get()
        // Two rounds of layout and idling let the crop view take its size and then run whatever
        // the first round posted.
        repeat(2) { layOut(crop.window.decorView); shadowOf(Looper.getMainLooper()).idle() }
        // Resetting the guard keeps the generate tap from being dropped after the taps just made
        // on the banner and the cell.
        ClickGuard.reset()
        crop.findViewById<View>(R.id.fl_generate).performClick()
        val task = started(crop)
        assertEquals(CombineTaskActivity::class.java.name, task.component!!.className)
        // The task screen receives exactly one photo path, and that file must not be empty.
        assertTrue(File(task.getStringArrayListExtra("intent_photo_path")!!.single()).length() > 0)
    }

    @Test
    fun aFaceTaskLeftRunningIsOfferedOnHomeAndItsResultOpens() {
        AppConfigCache.setVip(true)
        // the program keeps its AI clients for the process: this test's program builds them anew
        AiFaceClientProvider::class.java.declaredFields.filter { it.name.endsWith("Client") }
            .forEach { it.isAccessible = true; it.set(null, null) }
        AiFaceClientProvider.setAppContext(app)
        server.banners(listOf(mapOf("scm" to "s1", "destinationUrl" to "https://example.org/sale", "bannerImg" to "http://x/b.png")))
        val (home, _) = home()
        val photo = File(app.filesDir, "face.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 150, 120)) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The data directory is reported with 100,000 blocks, all of them free and available, so
        // any space check finds room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)
        // The face template has resId 9 and is shown as "Face 9"; the result screen's title is
        // checked against that name.
        val face = TemplateItem(resId = 9, resShowName = """{"en":"Face 9"}""",
            extraObject = TemplateExtra("3:4", "t9", 1, 103, null, modelId = "m1", projectId = "p1", templateId = "2301"))
        try {
            // the gallery opens the face template's task screen with the picked photo, and the user leaves it at once
            RouterHelper.getInstance().build("/gallery/facecombinetask").withParcelable("key_mv_entry_info", face)
                .withStringArrayList("intent_photo_path", arrayListOf(photo.path)).withString("face_fusion_from", "gallery").navigate(home)
            val task = Robolectric.buildActivity(CombineTaskActivity::class.java, started(home)).setup()
            task.get().onBackPressed()
            task.pause().stop().destroy()
            // Leaving the task screen does not end the task: it is still in progress after the
            // screen is destroyed.
            assertTrue(AiFaceState.isTaskInProgress())
            // Polls for up to 60 seconds until the task succeeds, moving the main looper's clock
            // 200 ms each turn so that timed work in the task runs.
            val end = System.currentTimeMillis() + 60_000
            while (!AiFaceState.isSuccess() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(20)
            }
            // back on home, a banner tap offers the finished task's result, which opens
            val banner = home.findViewById<HomeBannerView>(R.id.home_banner_view)
            waitUntil { banner.visibility == View.VISIBLE }
            layOut(home.window.decorView)
            val pager = home.findViewById<Banner<*, *>>(R.id.banner_container).viewPager2!!
            (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.performClick()
            // The banner tap first offers the finished result in a dialog, and confirming the
            // dialog starts the result screen.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
            val result = started(home)
            assertEquals(PreviewFusionActivity::class.java.name, result.component!!.className)
            assertTrue(File(result.getStringExtra("fusion_resource_path")!!).length() > 0)
            // it shows under the template's name and is no longer pending: the banner opens its own page
            val preview = Robolectric.buildActivity(PreviewFusionActivity::class.java, result).setup().get()
            assertEquals("Face 9", preview.findViewById<TextView>(R.id.fusion_preview_title).text.toString())
            preview.finish()
            (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.performClick()
            assertEquals("https://example.org/sale", started(home).getStringExtra("http"))
        } finally {
            // Cancelling in finally keeps a running or finished face task from reaching later
            // tests.
            AiFaceState.cancel()
        }
    }

    @Test
    fun reportInThePreviewMailsTheTemplateOrSaysThatNoMailAppIsThere() {
        val (home, list) = home()
        val detail = preview(home, list, 0, 1)
        // Taps the report icon, then the report item in the popup window that the icon opens.
        fun report() {
            detail.findViewById<View>(R.id.iv_report).performClick()
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.report_view).performClick()
        }
        report()
        // With no app registered for mailto: intents, reporting ends in the failure toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.report_email_failed) }
        val mail = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "mail.app.Compose" } }
        // A mail app is registered for SENDTO mailto: intents, so the second report can go
        // through.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail)
        report()
        var chooser: Intent? = null
        // The started intent is a chooser; the mail intent sits in its EXTRA_INTENT, aimed at the
        // registered app's package and carrying the report subject.
        waitUntil { (chooser ?: shadowOf(detail).nextStartedActivity.also { chooser = it }) != null }
        val sent = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.report_email_title_template), sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("mail.app", sent.`package`)
    }
}
