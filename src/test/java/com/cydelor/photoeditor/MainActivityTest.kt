package com.cydelor.photoeditor

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.cydelor.advanceditor.editbase.AppConfig
import com.cydelor.common.ads.interstitial.ActionGate
import com.cydelor.photoeditor.gallery.GalleryActivityExtend
import com.cydelor.store.extension.model.DownloadPaths
import com.cydelor.store.extension.model.info.ShopHomePageBannerV2
import com.cydelor.subscribe.SubscribeActivity
import contentserver.ContentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainActivityTest {
    @Before
    fun setUp() {
        val server = ContentServer.start()
        System.setProperty("host." + DownloadPaths.HOST, server.url())
        AppConfig.getInstance().setPurchased(false)
    }

    @After
    fun tearDown() {
        ActionGate.getInstance().release()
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

    @Test
    fun anUnpaidUserIsAskedToSubscribeAndTheAgingBannerOpensTheGalleryAfterTheAd() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val subscribe = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SubscribeActivity::class.java.name, subscribe.intent.component!!.className)
        assertEquals(4103, subscribe.requestCode)
        shadowOf(activity).nextStartedActivity

        val pager = activity.findViewById<ViewPager>(picture.editor.pictureeditor.pics.fx.R.id.viewpager_banner)
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1080, 540)
        val aging = waitFor("the aging banner") {
            (0 until pager.childCount).map { pager.getChildAt(it) }
                .firstOrNull { (it.tag as? ShopHomePageBannerV2)?.title == "Make Me OLD" }
        }
        ActionGate.getInstance().preload() // an interstitial is ready: the unpaid user sees it first
        aging.performClick()
        assertNull(shadowOf(activity).peekNextStartedActivity())
        ShadowDialog.getLatestDialog().dismiss()

        val gallery = waitFor("the gallery") { shadowOf(activity).nextStartedActivity }
        assertEquals(GalleryActivityExtend::class.java.name, gallery.component!!.className)
        assertEquals(2, gallery.getIntExtra("edit_function_id", 0))
        assertEquals("home", gallery.getStringExtra("activity_from"))

        // The gift icon shows a reward ad.
        activity.findViewById<View>(picture.editor.pictureeditor.pics.fx.R.id.gif_box_animation_view).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
