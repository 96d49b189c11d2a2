/*
 * Tests the shop and preview activities against a local ContentServer. setUp starts the server,
 * points DownloadPaths' host at it through a system property and serves a shop list with three
 * packages: 12 is free with a real zip, 13 is VIP and 14 is in another category. Activities are
 * driven through Robolectric and waitFor polls the main looper, while tearDown clears the
 * purchased flag that the VIP test sets.
 */
package com.cydelor.store

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.advanceditor.editbase.AppConfig
import com.cydelor.store.extension.model.DownloadPaths
import com.cydelor.store.extension.model.info.ShopResourcePackageV2
import com.cydelor.subscribe.SubscribeActivity
import contentserver.ContentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoreTest {
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        server = ContentServer.start()
        // The host is looked up through a system property keyed "host." plus DownloadPaths.HOST.
        System.setProperty("host." + DownloadPaths.HOST, server.url())
        // The returned zip URL is rewritten from the server's secure URL to its plain one before
        // going into the list. The other two packages use relative URLs.
        val zip = server.zip("/package/warm.zip", mapOf("config.json" to """{"name":"Warm"}""".toByteArray()))
        server.raw("/shop/v3/list", """{"c":200,"m":"ok","d":{"pageindex":0,"pagesize":50,"totalnum":2,"shoplist":[
            {"id":12,"shoptype":0,"eventname":"warm","title":"Warm","category":4,"packageurl":"${zip.replace(server.secureUrl(), server.url())}"},
            {"id":13,"shoptype":1,"eventname":"gold","title":"Gold","category":4,"packageurl":"package/gold.zip"},
            {"id":14,"shoptype":0,"eventname":"cute","title":"Cute","category":7,"packageurl":"package/cute.zip"}]}}""")
    }

    @After
    fun tearDown() {
        AppConfig.getInstance().setPurchased(false)
    }

    /**
     * Polls the condition every 20 ms, draining the main looper each round, and fails with the
     * given label after ten seconds.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The older home opens the store on its Hot tab (category 0), which lists packages of every category. */
    @Test
    fun shopListsTheServersHotPackagesAndEachOpensItsPreview() {
        // Category 0 is passed as the package category.
        val shop = Robolectric.buildActivity(ShopActivity::class.java,
            Intent().putExtra("packageToCategoryId", 0).putExtra("frompage", "home")).setup().get()
        val lists = mutableListOf<RecyclerView>()
        // Walks the whole view tree so lists nested in fragments or pagers are found.
        fun collect(v: android.view.View) {
            if (v is RecyclerView) lists += v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        // The lists are re-collected on every poll because pages may be added while loading.
        waitFor("the hot list") {
            lists.clear(); collect(shop.window.decorView)
            lists.any { (it.adapter?.itemCount ?: 0) == 3 }
        }
        // The list request must carry category=0.
        assertTrue(server.requests().any { it.path == "/shop/v3/list" && it.query["category"] == "0" })
        val list = lists.first { (it.adapter?.itemCount ?: 0) == 3 }
        // Measuring and laying out the list creates view holders for positions 0 to 2 so they can
        // be clicked.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        for ((position, name) in listOf("Warm", "Gold", "Cute").withIndex()) {
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            // Reading the next started activity consumes it, so each loop round sees the start
            // caused by its own click.
            val started = shadowOf(shop).nextStartedActivityForResult
            assertEquals(PreviewActivity::class.java.name, started.intent.component!!.className)
            // Each click starts the preview for a result with request code 4097.
            assertEquals(4097, started.requestCode)
            // each package previews under its own category (4 filter, 7 sticker)
            val preview = Robolectric.buildActivity(PreviewActivity::class.java, started.intent).setup().get()
            assertTrue("$name previews", !preview.isFinishing)
            assertEquals(name, preview.findViewById<TextView>(R.id.preview_title).text.toString())
        }
    }

    /** Recreated (turned, or brought back after the process was killed), the shop restores its category pages. */
    @Test
    fun theShopIsRestoredWhenItIsRecreated() {
        val controller = Robolectric.buildActivity(ShopActivity::class.java,
            Intent().putExtra("packageToCategoryId", 0).putExtra("frompage", "home")).setup()
        // recreate() destroys and rebuilds the activity through the saved-state path.
        controller.recreate()
        assertTrue(controller.get().supportFragmentManager.fragments.isNotEmpty())
    }

    @Test
    fun previewDownloadsTheFreePackageAndReturnsIt() {
        // Package 12 is free and its zip is served in setUp.
        val controller = Robolectric.buildActivity(PreviewActivity::class.java, previewIntent(12, 0, "warm", "/package/warm.zip"))
        val preview = controller.setup().get()
        assertEquals("Warm", preview.findViewById<TextView>(R.id.preview_title).text.toString())
        preview.findViewById<Button>(R.id.preview_use).performClick()
        // The preview finishes itself once the download completes.
        waitFor("the download") { preview.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(preview).resultCode)
        val chosen = shadowOf(preview).resultIntent.getSerializableExtra("key_use_shop_resource_package") as ShopResourcePackageV2
        assertEquals("warm", chosen.eventname)
        // The package is unpacked under the resource directory by category and event name.
        assertTrue(File(DownloadPaths.getResourceDir(), "4/warm/config.json").exists())
    }

    @Test
    fun vipPackageNeedsASubscription() {
        // The gold zip is served only in this test, so the list test never downloads it.
        server.zip("/package/gold.zip", mapOf("config.json" to "{}".toByteArray()))
        val preview = Robolectric.buildActivity(PreviewActivity::class.java,
            previewIntent(13, 1, "gold", "/package/gold.zip")).setup().get()
        preview.findViewById<Button>(R.id.preview_use).performClick()
        val started = shadowOf(preview).nextStartedActivityForResult
        assertNotNull("a non-VIP user is sent to subscribe", started)
        assertEquals(SubscribeActivity::class.java.name, started.intent.component!!.className)
        // Sending a non-VIP user to subscribe leaves the preview open.
        assertTrue(!preview.isFinishing)

        // With the purchased flag set, the same click downloads instead.
        AppConfig.getInstance().setPurchased(true)
        preview.findViewById<Button>(R.id.preview_use).performClick()
        waitFor("the download") { preview.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(preview).resultCode)
    }

    /**
     * Builds the intent the shop passes to PreviewActivity: category 4, an absolute URL on the
     * test server, and the title formed by capitalising the first letter, so "warm" becomes
     * "Warm".
     */
    private fun previewIntent(id: Int, shopType: Int, name: String, path: String): Intent {
        val pkg = ShopResourcePackageV2()
        pkg.setId(id)
        pkg.setShopType(shopType)
        pkg.setEventName(name)
        pkg.setTitle(name.replaceFirstChar { it.uppercase() })
        pkg.setCategory(4)
        pkg.setPackageUrl(server.url() + path)
        return Intent().putExtra("mShopResourcePackageV2", pkg).putExtra("packageCategoryId", 4)
            .putExtra("packageId", id)
    }
}
