/*
 * Drives BillingManager through its purchase, restore and order-verification paths under
 * Robolectric, with a ContentServer as the billing backend and BillingClient scripted by static
 * calls. setUp starts the server, gives the active network internet capability, offers one
 * subscription product, configures BillingManager for user-1 with the server's address, and waits
 * until the server has received a userReport request. Each test then starts a flow and pumps the
 * main looper with idleUntil until a callback sets its variable. It then checks VIP state and
 * which billing endpoints the server received.
 */
package com.android.library.common.billinglib

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.android.library.common.billinglib.data.BillingManager
import com.android.library.common.billinglib.data.CreditsGrantUtils
import contentserver.ContentServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingManagerTest {
    private lateinit var server: ContentServer
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        server = ContentServer.start()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Marks the active network as having internet, so code that asks ConnectivityManager for
        // the active network's capabilities finds it online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        // reset and offerProduct are called on the class itself, so their state lasts across
        // tests; resetting first keeps a purchase set by one test from showing up in the next.
        BillingClient.reset()
        BillingClient.offerProduct("phota_weekly", BillingClient.SkuType.SUBS, 4_990_000, "USD")
        val events = object : IapEvent {
            override fun onEvent(name: String, params: Map<String, String>) {}
        }
        assertTrue(
            BillingManager.configuration(
                RuntimeEnvironment.getApplication(), listOf(SkuInfo("phota_weekly")), "user-1",
                DioInfo(server.url() + "/"), events
            )
        )
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Waiting for the userReport request lets each test start after that start-up traffic, so
        // its own checks of the server log are not mixed with it.
        idleUntil { server.last(ContentServer.BILLING + "userReport") != null }
    }

    /**
     * Polls for up to 10 s, each round running the main looper's queued tasks and sleeping 10 ms
     * so background work can post back; the final assert fails the test on timeout instead of
     * letting it read a still-unset value.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    @Test
    fun buyingRunsToTheStoreAndComesBackUnpaid() {
        var failedCode: Int? = null
        var verified = false
        // No purchase is set on BillingClient, so the flow is expected to end through the last
        // callback; the first two both set verified, so either one firing fails the check below.
        BillingManager.buySkuDetails(activity, "phota_weekly", "test", { verified = true }, { verified = true }, { failedCode = it })
        idleUntil { failedCode != null }
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, failedCode)
        assertFalse(verified)
        assertFalse(BillingManager.isVip())
        // an unpaid attempt never reaches the billing server
        assertEquals(null, server.last(ContentServer.BILLING + "issuePrivilegeV2"))
    }

    @Test
    fun restoreFindsNothingUnpaid() {
        var found: List<PurchaseInfo>? = null
        BillingManager.restorePurchases(activity, "test", { found = it })
        idleUntil { found != null }
        assertTrue(found!!.isEmpty())
        assertFalse(BillingManager.isVip())
    }

    @Test
    fun aPaidOrderThatTheServerKnowsMakesTheUserVip() {
        // The store reports a paid GPA.1 and the server holds the same order for user-1, which is
        // what the test expects to make verification succeed.
        BillingClient.setPurchase("phota_weekly", "GPA.1")
        server.order("GPA.1", "phota_weekly", "user-1")
        var done: PurchaseInfo? = null
        BillingManager.buySkuDetails(activity, "phota_weekly", "test", { done = it }, {}, {})
        idleUntil { done != null }
        assertEquals("GPA.1", done!!.orderId)
        assertTrue(BillingManager.isVip())
        assertTrue(IapInfo.iapResult!!.isVip)
        // the order is closed on the server
        assertTrue(server.await(ContentServer.BILLING + "complete", 5_000).bodyText().contains("GPA.1"))
    }

    @Test
    fun verificationRetriesAfterAServerErrorAndStopsAtARefusal() = runBlocking {
        server.order("GPA.2", "phota_weekly", "user-1")
        var calls = 0
        // The handler answers 500 on the first call and a valid VIP reply after that, so calls
        // counts attempts: 2 means exactly one retry after the error.
        server.handle(ContentServer.BILLING + "issuePrivilegeV2") {
            if (++calls == 1) ContentServer.Reply.json(500, "{}")
            else ContentServer.Reply.json(200, "{\"code\":200,\"data\":{\"validOrder\":true,\"vip\":true}}")
        }
        val paid = PurchaseInfo(orderId = "GPA.2", productId = "phota_weekly", purchaseToken = "t")
        assertTrue(CreditsGrantUtils.requestVerifyPurchaseOrder(paid))
        assertEquals(2, calls)
        // it waited among the failed orders while the server failed, and left them once verified
        IapInfo.getFailedOrder { assertTrue(it!!.isEmpty()) }
        // an order the store never told of is refused at once, without retries
        server.reset()
        val unknown = PurchaseInfo(orderId = "GPA.3", productId = "phota_weekly", purchaseToken = "t")
        assertFalse(CreditsGrantUtils.requestVerifyPurchaseOrder(unknown))
        // The earlier GPA.2 calls would make this count at least 3, so a count of 1 depends on
        // reset having cleared the request log, and it shows no retry after the refusal.
        assertEquals(1, server.requests().count { it.path.endsWith("issuePrivilegeV2") })
    }
}
