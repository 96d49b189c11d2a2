/*
 * Robolectric tests of the subscription screens: the strategy page reached by routing,
 * VibeSubscribeActivity opened by its own route, and SubscribeDelayUnlockDialog. They check
 * prices, buying, restoring and the VIP flag. setUp starts a ContentServer and gives the active
 * network the internet capability. It then resets BillingClient, offers three subs products at
 * 4,990,000 each, which the screens show as 4.99, and loads the Subscribe route table. Last, it
 * installs a strategy whose one page sits between /p6test/from and /p6test/target. Tests press
 * buttons through click and wait with idleUntil. tearDown clears VIP and the strategy, so each
 * test starts as a non-VIP user.
 */
package com.selvedex.subscribe

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.cydelor.base.RouterHelper
import com.cydelor.base.dialog.SubscribeDelayUnlockDialog
import com.cydelor.base.manager.VipManager
import com.cydelor.common.utils.ClickGuard
import com.cydelor.other.subscribe.VibeSubscribeActivity
import com.dalrarix.router.core.RouteRegistry
import com.selvedex.subscribe.data.Sku
import com.selvedex.subscribe.data.StrategyConfig
import com.selvedex.subscribe.data.StrategyInfo
import com.selvedex.subscribe.data.SubscribeData
import com.selvedex.subscribe.page.ConfigSubscribeActivity
import contentserver.ContentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** Under the app's own Application, whose start configures the billing library. */
@RunWith(RobolectricTestRunner::class)
class SubscribePagesTest {
    private lateinit var server: ContentServer
    private val weekly = Sku("phota_weekly", "Weekly %s", "", 1, "subs")
    private val yearly = Sku("phota_yearly", "Yearly %s", "Save 50%", 0, "subs")
    /**
     * The weekly and yearly skus go into the page and also, through subscribeSkuList, into the
     * strategy set in setUp.
     */
    private val page = SubscribeData("/p6test/from", "/p6test/target", "", "", arrayListOf(weekly, yearly))

    @Before
    fun setUp() {
        server = ContentServer.start()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capability goes on connectivity.activeNetwork, so any code that asks the
        // ConnectivityManager about the active network sees an internet connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        BillingClient.reset()
        for (sku in listOf("phota_weekly", "phota_monthly", "phota_yearly")) {
            // The monthly product is offered as well, although the page lists only weekly and
            // yearly.
            BillingClient.offerProduct(sku, BillingClient.SkuType.SUBS, 4_990_000, "USD")
        }
        // The dollar signs are escaped so Kotlin reads them as literal characters in the class
        // name, not as string templates.
        RouteRegistry.loadRoots(listOf("com.dalrarix.router.module.route.Subscribe\$\$Route"))
        // The target is a plain FragmentActivity. Once nothing diverts the route, the started
        // intent names FragmentActivity, which the paid-purchase test asserts.
        RouteRegistry.register("/p6test/target", FragmentActivity::class.java)
        SubscribeStrategyCenter.getInstance().setStrategyInfo(StrategyInfo(page.subscribeSkuList, StrategyConfig("test", 2, listOf(page))))
        // VipManager keeps its state across tests, so each test sets it to false before it starts.
        VipManager.setVip(false)
    }

    @After
    fun tearDown() {
        VipManager.setVip(false)
        SubscribeStrategyCenter.getInstance().setStrategyInfo(null)
    }

    private fun idleUntil(condition: () -> Boolean) {
        // The deadline is 10 seconds of wall time. The condition is read once more after the loop,
        // so the assert reports its final value rather than a stale one.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    /** Goes from the strategy's page to its target: the started screen, or null when it went through. */
    private fun routeToTarget(): Intent? {
        val from = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        RouterHelper.getInstance().build("/p6test/target").withString("current_page_arouter", "/p6test/from").navigate(from)
        // This is the first activity intent started from the from screen. The component it names
        // shows where the route went: the strategy page for a non-VIP user, the target itself for
        // a VIP.
        return shadowOf(from).nextStartedActivity
    }

    private fun click(page: android.app.Activity, id: Int) = click(page.findViewById<View>(id))

    private fun click(view: View) {
        // the click guard's last click may come from an earlier test, on another clock
        ClickGuard::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        view.performClick()
    }

    @Test
    fun aMatchingRouteOpensTheStrategyPageWhereBuyingComesBackUnpaid() {
        val opened = routeToTarget()!!
        // A non-VIP user going from the page's from path to its target is sent to
        // ConfigSubscribeActivity instead.
        assertEquals(ConfigSubscribeActivity::class.java.name, opened.component!!.className)
        val subscribe = Robolectric.buildActivity(ConfigSubscribeActivity::class.java, opened).setup().get()
        // The title only holds 4.99 after the offered product's price has come back from billing.
        idleUntil { subscribe.findViewById<TextView>(R.id.tv_sub_config_title_one).text.contains("4.99") }
        click(subscribe, R.id.cl_sub_config_button)
        idleUntil { server.requests().isNotEmpty() || !subscribe.isFinishing }
        assertFalse(subscribe.isFinishing)
        assertFalse(VipManager.isVip(false))
        // No purchase was set in this test, so no issuePrivilegeV2 request is expected at the
        // billing endpoint.
        assertEquals(null, server.last(ContentServer.BILLING + "issuePrivilegeV2"))
        // restore finds nothing either
        click(subscribe, R.id.tv_restore)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // With nothing owned, restore shows the str_restore_empty toast.
        assertEquals(subscribe.getString(R.string.str_restore_empty), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPaidPurchaseMakesTheUserVipAndTheGateLetsRoutesThrough() {
        BillingClient.setPurchase("phota_weekly", "GPA.9")
        // The server is given an order that matches the purchase token GPA.9 and product, so the
        // privilege request can succeed.
        server.order("GPA.9", "phota_weekly", "user-9")
        // The page is passed straight in as an extra instead of through routing.
        val intent = Intent(RuntimeEnvironment.getApplication(), ConfigSubscribeActivity::class.java)
            .putExtra("subscribe_page_config", page)
        val subscribe = Robolectric.buildActivity(ConfigSubscribeActivity::class.java, intent).setup().get()
        click(subscribe, R.id.cl_sub_config_button)
        // A finishing page is taken as the sign that the paid purchase went through.
        idleUntil { subscribe.isFinishing }
        assertTrue(VipManager.isVip(false))
        // The privilege request body has to carry the purchase token set in billing.
        assertTrue(server.last(ContentServer.BILLING + "issuePrivilegeV2").bodyText().contains("GPA.9"))
        // a VIP user goes on to the page asked for
        assertEquals(FragmentActivity::class.java.name, routeToTarget()!!.component!!.className)
    }

    @Test
    fun vibeSubscribePageOpensByItsRouteShowsPricesAndBuyingComesBackUnpaid() {
        val from = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The Vibe page is opened by its own route, with no strategy page involved.
        RouterHelper.getInstance().build("/other/subscribe").withString("open_from", "banner").navigate(from)
        val opened = shadowOf(from).nextStartedActivity
        assertEquals(VibeSubscribeActivity::class.java.name, opened.component!!.className)
        val subscribe = Robolectric.buildActivity(VibeSubscribeActivity::class.java, opened).setup().get()
        val price = subscribe.findViewById<TextView>(com.cydelor.other.R.id.tv_one_year_price)
        idleUntil { price.text.contains("4.99") }
        click(subscribe, com.cydelor.other.R.id.layout_subscribe)
        // This runs one looper pass only, then checks that buying without a purchase neither
        // closes the page nor grants VIP.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(subscribe.isFinishing)
        assertFalse(VipManager.isVip(false))
        click(subscribe, com.cydelor.other.R.id.tv_restore)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // The Vibe page reports a failed restore with its own string, vidma_restore_failed.
        assertEquals(subscribe.getString(com.cydelor.other.R.string.vidma_restore_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unlockDialogShowsTheYearlyPriceAndRestoresAnOwnedSubscription() {
        // An owned yearly subscription is set and no server order is added, so the VIP flag
        // checked below comes from the restore path.
        BillingClient.setPurchase("phota_yearly", "GPA.7")
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = SubscribeDelayUnlockDialog(host)
        var unlocked = false
        // Only onUnlock records anything; the other two callbacks are left empty.
        dialog.listener = object : SubscribeDelayUnlockDialog.Callback2 {
            override fun onBackPressed() {}
            override fun onSubscribe() {}
            override fun onUnlock() {
                unlocked = true
            }
        }
        val price = dialog.findViewById<TextView>(com.cydelor.base.R.id.tvPrice)
        // The dialog shows the yearly product's price, as offered in setUp.
        idleUntil { price.text.contains("4.99") }
        click(dialog.findViewById(com.cydelor.base.R.id.tvSubscriptionRestore))
        // onUnlock has to fire after the restore click before VIP is checked.
        idleUntil { unlocked }
        assertTrue(VipManager.isVip(false))
    }
}
