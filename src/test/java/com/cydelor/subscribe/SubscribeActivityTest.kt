/*
 * Drives SubscribeActivity against a fake BillingClient. The test marks the active network as
 * having internet, offers two subscriptions, clears the VIP state and waits for the annual price
 * to load. It then taps the annual plan twice: with no purchase set the screen stays, and after a
 * purchase is set it makes the user VIP and finishes with RESULT_OK.
 */
package com.cydelor.subscribe

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.cydelor.advanceditor.editbase.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import startup.StartupManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscribeActivityTest {

    @Test
    fun legacyScreenBuysOnlyWhatTheStoreWasPaidFor() {
        StartupManager.getInstance().init(RuntimeEnvironment.getApplication())
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The active network is given the internet capability, so the screen treats the device as
        // online.
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        BillingClient.reset()
        // Prices are given in micros: 29_990_000 is 29.99 USD, shown as "$29.99 / year".
        BillingClient.offerProduct("weekly_premium", BillingClient.SkuType.SUBS, 2_990_000, "USD")
        BillingClient.offerProduct("annually_premium", BillingClient.SkuType.SUBS, 29_990_000, "USD")
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication()) // as the legacy start does
        AppConfig.getInstance().setPurchased(false)

        val controller = Robolectric.buildActivity(SubscribeActivity::class.java).setup()
        val screen = controller.get()
        val price = screen.findViewById<TextView>(R.id.tv_subscribe_annual)
        val end = System.currentTimeMillis() + 10_000
        // Prices arrive asynchronously, so the main looper is drained until the annual text shows
        // them or ten seconds pass.
        while (!price.text.contains("29.99") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals("$29.99 / year", price.text.toString())

        // unpaid: the flow comes back without a purchase and the screen stays
        screen.findViewById<android.view.View>(R.id.price_view_of_annual_layout).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(screen.isFinishing)
        assertFalse(AppConfig.getInstance().isVip)

        // The next purchase flow for annually_premium now returns a purchase.
        BillingClient.setPurchase("annually_premium", "GPA.11")
        Thread.sleep(550) // the screen refuses a second tap within 500 ms
        screen.findViewById<android.view.View>(R.id.price_view_of_annual_layout).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(AppConfig.getInstance().isVip)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Clears the VIP state so later tests start as non-VIP.
        AppConfig.getInstance().setPurchased(false)
    }
}
