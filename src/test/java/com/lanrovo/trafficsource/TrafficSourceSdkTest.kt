/*
 * Tests TrafficSourceSdk's attribution sources under Robolectric: an Adjust attribution callback,
 * a deferred Facebook app link, a Google Ads deferred deeplink kept in shared preferences, and a
 * channel lookup answered by a local HTTP server. setUp initializes storage and the universal
 * tracker before each test, and tearDown clears the deferred link and the server URL. Each test
 * sets up its source, calls start() to initialize the shared sdk with a default TrafficConfig,
 * then reads the attribution from getAttributionInfo, a callback or a listener, and checks what
 * was stored.
 */
package com.lanrovo.trafficsource

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import api.SocialMediaApi
import attribution.AttributionCallback
import attribution.AttributionListener
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.cydelor.base.UniversalTrackerConfig
import com.cydelor.moblie.universal_track.UniversalTracker
import com.cydelor.storagesdk.StorageFactory
import com.cydelor.storagesdk.StorageManager
import com.cydelor.storagesdk.StorageSdk
import com.facebook.applinks.AppLinkData
import com.sun.net.httpserver.HttpServer
import dispatch.AttributionDispatcher
import model.AttributionInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import trafficconfig.TrafficConfig
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrafficSourceSdkTest {
    private lateinit var app: Application
    /**
     * getInstance() returns the one sdk shared by all tests of the class.
     */
    private val sdk = TrafficSourceSdk.getInstance()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        StorageSdk.init(app)
        // The ":event" process runs the tracker's channels; in a test all runs in one process.
        UniversalTracker.getInstance().init(UniversalTrackerConfig.create(app, true))
    }

    @After
    fun tearDown() {
        // Cleared so a deferred link set by one test does not reach the next.
        AppLinkData.setDeferredTargetUri(null)
        SocialMediaApi.getInstance().serverUrl = null
    }

    /**
     * Initializes with a default-built TrafficConfig and null as the third argument.
     */
    private fun start() = sdk.init(app, TrafficConfig.Builder().build(), null)

    @Test
    fun adjustAttributionReachesTheSdkAndIsCached() {
        start()
        Adjust.reportAttribution(AdjustAttribution().apply {
            network = "Meta Installs"; campaign = "summer"; adgroup = "g1"; creative = "77"
        })
        // Runs the work the report posted to the main looper, so the sdk has the attribution
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()

        val info = sdk.getAttributionInfo()!!
        assertEquals("Meta Installs", info.channel)
        // The creative value becomes resId, and the network name becomes the channel.
        assertEquals("77", info.resId)
        // The stored "AdjustSource" text must contain the campaign.
        assertTrue(StorageManager.getStorage().getString("AdjustSource").contains("summer"))
    }

    @Test
    fun aDeferredFacebookLinkStoresItsTemplate() {
        // Set before start() so initialization finds the deferred link.
        AppLinkData.setDeferredTargetUri(Uri.parse("vibe://open?channel_id=fb&group_id=3&res_id=1207"))
        start()
        var fetched: AttributionInfo? = null
        // The callback stores the data and also hands it to AttributionDispatcher, which is what
        // stores the template id checked below.
        sdk.fetchAttribution(object : AttributionCallback {
            override fun onComplete(data: AttributionInfo) {
                fetched = data
                AttributionDispatcher.getInstance().dispatch(data)
            }
        })
        // fetched is read right after the call, so onComplete must already have run; otherwise !!
        // throws.
        assertEquals("fb", fetched!!.channel)
        // res_id 1207 from the link's query ends up as "deeplink_resid" in the "app_config"
        // storage.
        assertEquals("1207", StorageFactory.getNamedStorage("app_config").getString("deeplink_resid"))
        assertTrue(StorageManager.getStorage().getBoolean("hasFetch"))
    }

    @Test
    fun aGoogleAdsDeferredDeepLinkIsTheAttribution() {
        // commit() writes at once, so the deeplink is stored before start() reads it.
        app.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE).edit()
            .putString("deeplink", "vibe://open?channel_id=google&campaign_id=c7&res_id=55").commit()
        start()
        val info = sdk.getAttributionInfo()!!
        assertEquals("google", info.channel)
        // campaign_id from the deeplink's query becomes the campaign.
        assertEquals("c7", info.campaign)
        assertEquals("55", info.resId)
    }

    @Test
    fun aSocialMediaRecordOfTheServerIsTheAttribution() {
        // Port 0 lets the system choose a free port, which is read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only a query of exactly package=<this app's package> gets the record; anything else gets
        // a 404 body, still sent with HTTP status 200.
        server.createContext("/channel") { exchange ->
            val body = if (exchange.requestURI.query == "package=${app.packageName}") {
                """{"code":200,"data":{"hasRecord":true,"channelName":"tiktok","kolName":"kol1"}}"""
            } else {
                """{"code":404}"""
            }
            // The body is ASCII, so its character count equals the byte count sent as
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            // The URL must be set before start(), which triggers the lookup.
            SocialMediaApi.getInstance().serverUrl = "http://127.0.0.1:${server.address.port}/channel"
            val updated = CountDownLatch(1)
            var latest: AttributionInfo? = null
            sdk.registerAttributionListener(object : AttributionListener {
                override fun onAttributionUpdated(attributionInfo: AttributionInfo?) {
                    // Other attribution updates are ignored, so only the server's record releases
                    // the latch.
                    if (attributionInfo?.channel == "tiktok") {
                        latest = attributionInfo
                        updated.countDown()
                    }
                }
            })
            start()
            // The test thread waits here without pumping the main looper, for at most 10 s.
            assertTrue(updated.await(10, TimeUnit.SECONDS))
            // The server's kolName becomes the campaign.
            assertEquals("kol1", latest!!.campaign)
        } finally {
            // stop(0) closes the server without waiting for exchanges to finish.
            server.stop(0)
        }
    }
}
