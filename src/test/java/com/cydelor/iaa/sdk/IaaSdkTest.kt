/*
 * Tests the IAA SDK against a local HTTP server that serves its two configs, one-day eCPM tiers
 * and an auto IAA rule, while an analytics sink records every event name. setUp starts the server,
 * registers the sink, initialises the SDK on the server's URL and waits on the SDK executor before
 * resetting the day's revenue and impressions. Each test waits on the executor again before
 * reading the logged events. The tests cover tier events from an ad impression, a rule that fires
 * once its count condition holds, and a null string kept through a save and a restore.
 */
package com.cydelor.iaa.sdk

import ads.AdManager
import ads.AdShowListener
import analytics.Analytics
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.cydelor.iaa.sdk.common.IaaInitializer
import com.cydelor.iaa.sdk.preference.DatabaseWrapper
import com.cydelor.plutussdk.AdSettings
import com.cydelor.plutussdk.scene.AdScene
import com.sun.net.httpserver.HttpServer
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
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The ad-value rules of the IAA SDK, fed by real ad impressions, and its auto IAA rules on the event database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IaaSdkTest {
    private val logged = mutableListOf<String>()
    /**
     * Collects the name of each logged event; each add locks the list, so sink calls from several
     * threads cannot interleave.
     */
    private val sink = object : Analytics.Sink {
        override fun onEvent(name: String, params: Bundle) {
            synchronized(logged) { logged += name }
        }
    }
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The served tiers are top10 9, top20 5, top30 3, top40 2.6 and top50 2. The rule fires
        // iaa_share_twice when the count of share_click events is greater than 1.
        val configs = mapOf(
            "oneDayEcpm" to """{"code":0,"data":{"oneDayECPM":[{"country":"ALL","topValue":{"top10":9,"top20":5,"top30":3,"top40":2.6,"top50":2}}]}}""",
            "autoIaaV2" to """{"code":0,"data":{"conditions":[{"eventName":"iaa_share_twice","selectEventName":"share_click","type":"TOUCH",
                "secondaryConditions":[{"eventNameParams":"Times","eventNameParamsValue":[],"calculationMode":"COUNT","condition":"GT","conditionValue":1,"paramFormat":"int"}]}]}}""",
        )
        server.createContext("/iaa/") { exchange ->
            val body = (configs[exchange.requestURI.path.substringAfterLast('/')] ?: "").toByteArray()
            exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        Analytics.addSink(sink)
        IaaSdk.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:${server.address.port}/iaa")
        waitForSdk()
        // a new user: the values other tests' ads added (the stores outlive them) start again
        IaaTimeStore.store.putDouble("iaa_one_day_revenue", 0.0)
        IaaTimeStore.store.putInt("iaa_one_day_impressions", 0)
    }

    @After
    fun tearDown() {
        Analytics.removeSink(sink)
        server.stop(0)
    }

    /**
     * Queues a no-op on the SDK executor and waits up to 10 seconds for it; the tests rely on it
     * running after the work queued before it.
     */
    private fun waitForSdk() {
        val done = CountDownLatch(1)
        IaaInitializer.executor.execute { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun adImpressionValueReachesItsTiersOnce() {
        AdManager.init(RuntimeEnvironment.getApplication(), AdSettings())
        var loaded = false
        AdManager.loadAd("17", object : AdScene.AdLoadListener {
            override fun onLoadResult(scene: AdScene, loaded2: Boolean) { loaded = loaded2 }
        })
        // Advances the clock by up to ten idle seconds, stopping once the load reports success.
        repeat(10) { if (!loaded) idle() }
        // An activity is set up and resumed, so one is in front when the ad is shown.
        Robolectric.buildActivity(Activity::class.java).setup()
        AdManager.show("17", object : AdShowListener {})
        idle()
        // the placeholder interstitial earns its floor, an ecpm of 2.5: tiers top40 (2.6) and up stay out
        waitForSdk()
        assertTrue(logged.contains("Ad_Impression_Revenue"))
        // Because the filter keeps every event with this prefix, a second top50 event or any
        // higher tier would fail the equality.
        assertEquals(listOf("adecpm_oneday_top50percent"), logged.filter { it.startsWith("adecpm_oneday") })
        val close = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT)
        close.first().performClick()
    }

    @Test
    fun autoIaaRuleFiresWhenItsConditionHolds() {
        Analytics.logEvent("share_click", mapOf("times" to "1"))
        waitForSdk()
        // One share_click is a count of 1, which is not greater than 1, so the rule stays quiet.
        assertTrue(logged.none { it == "iaa_share_twice" })
        Analytics.logEvent("share_click", mapOf("times" to "2"))
        waitForSdk()
        // A second wait lets work queued during the first pass finish too before the events are
        // counted.
        waitForSdk()
        assertEquals(1, logged.count { it == "iaa_share_twice" })
        assertEquals(1, getEventDao().countEvents("share_click"))
        Analytics.logEvent("share_click", mapOf("times" to "3"))
        waitForSdk()
        // A third click still leaves a single firing, so the rule fires once and not on every
        // later click.
        assertEquals(1, logged.count { it == "iaa_share_twice" })
    }

    @Test
    fun aStringSetToNullIsRestoredAsUnset() {
        val saved = DatabaseWrapper()
        // A key set to null is saved asynchronously, and a fresh wrapper restores on the same
        // executor. The wait lets both finish, and the key must then read as unset, giving the
        // default.
        saved.putString("iaa_test_null_string", null)
        saved.saveAsync(IaaInitializer.executor)
        val restored = DatabaseWrapper()
        restored.restoreAsync(IaaInitializer.executor)
        waitForSdk()
        assertEquals("default", restored.getString("iaa_test_null_string", "default"))
    }
}
