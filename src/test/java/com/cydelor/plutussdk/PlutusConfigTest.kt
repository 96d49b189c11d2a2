/*
 * Checks the ad SDK against ad configs in two ways: one fetched from a config server, one already
 * cached in its preferences. In the first test, scenes turn on from the config's scene list, and a
 * slot's display interval keeps a second cached ad from being ready. In the second, a native open
 * ad is shown in its own splash activity. serve starts a JDK HttpServer on a free loopback port
 * that answers one path with a fixed body, and returns the url for AdSettings. After each test the
 * server is stopped and the stored config key is emptied.
 */
package com.cydelor.plutussdk

import ads.AdManager
import ads.AdShowListener
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import com.cydelor.plutussdk.scene.AdScene
import com.cydelor.plutussdk.activity.AdNativeSplashActivity
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.manager.AdSpManager
import com.google.android.gms.ads.nativead.NativeAdView
import com.sun.net.httpserver.HttpServer
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.time.Duration

/** The ad config from the config server, and the slot rules it sets. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlutusConfigTest {
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        server?.stop(0)
        // the stores outlive the test: the next ones start from the app's own config again
        Plutus.getInstance().context?.spManager?.setAdConfigKey("")
    }

    /**
     * Moves the main looper's clock on by one second, running whatever was posted or scheduled in
     * that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun serve(config: String): String {
        // Port 0 binds any free port; the returned url uses the port actually bound.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/plutus/config") { exchange ->
            val body = config.toByteArray()
            // The length sent is the UTF-8 byte count of the body, which matches what is written.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/plutus/config"
    }

    @Test
    fun serverConfigIsAppliedAndItsDisplayIntervalHolds() {
        // One interstitial slot, id 7, with inventory 2 and a displayInterval of 600. Scene 900
        // links to it with status 1, and 901 with status 0.
        val config = """{"adSlotList":[{"id":7,"adSlotName":"is","type":"IS","inventory":2,"timeOut":10,"retryTime":1,"retryCount":0,
            "displayInterval":600,"channelAdmobDynamic":{"platformAppId":"ca-app-pub-0~1","ecpmInfoList":[{"adUnitId":"u1","ecpm":1.0,"ifConcurrency":0}]}}],
            "adSceneList":[{"sceneId":"900","adSlotId":7,"status":1},{"sceneId":"901","adSlotId":7,"status":0}],
            "displayConfig":{"adType":["Interstitial"],"displayInterval":0}}"""
        val app = RuntimeEnvironment.getApplication()
        AdManager.init(app, AdSettings(configUrl = serve(config)))
        // Before the config is fetched, scene 900 is not enabled.
        assertFalse(AdManager.isEnabled("900"))
        AdManager.loadAdConfig()
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s, sleeping and idling the main looper, for the fetched config to enable
        // scene 900.
        while (!AdManager.isEnabled("900") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(AdManager.isEnabled("900"))
        // Status 0 keeps 901 off, and 14, absent from the list, is off as well. The fetched config
        // is also kept in the SDK's preferences.
        assertFalse(AdManager.isEnabled("901"))
        assertFalse(AdManager.isEnabled("14"))
        assertTrue(Plutus.getInstance().context!!.spManager.getAdConfigKey().contains("\"900\""))

        var loaded: Boolean? = null
        AdManager.loadAd("900", object : AdScene.AdLoadListener {
            override fun onLoadResult(scene: AdScene, loaded2: Boolean) { loaded = loaded2 }
        })
        // Idles up to ten seconds of looper time, stopping as soon as the load callback has set
        // loaded.
        repeat(10) { if (loaded == null) idle() }
        assertEquals(true, loaded)
        // A resumed activity exists before show is called.
        Robolectric.buildActivity(Activity::class.java).setup()
        AdManager.show("900", object : AdShowListener {})
        idle()
        val close = ArrayList<View>()
        // The interstitial appears as a dialog; its Close view is found by text and clicked.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT)
        close.first().performClick()
        repeat(5) { idle() }
        // the slot holds a second ad, but its 600 s display interval has not passed
        assertTrue(AdManager.hasCache("900"))
        assertFalse(AdManager.isReady("900"))
    }

    @Test
    fun nativeOpenAdShowsInItsSplashScreen() {
        val app = RuntimeEnvironment.getApplication()
        // the config cached from the server's last answer is the one the SDK starts with
        AdSpManager(app).setAdConfigKey("""{"adSlotList":[{"id":3,"type":"Splash","inventory":1,"timeOut":10,"retryCount":0,
            "channelAdmobDynamic":{"platformAppId":"ca-app-pub-0~1","ecpmInfoList":[{"adUnitId":"n1","ecpm":1.0,"ifConcurrency":0,"extra":{"type":"Native"}}]}}],
            "adSceneList":[{"sceneId":"2","adSlotId":3,"status":1}],"displayConfig":{"adType":[],"displayInterval":0}}""")
        AdManager.init(app, AdSettings())
        // No config url is given to AdSettings, so the cache is loaded from the config already
        // stored.
        AdManager.initAdCache()
        // Idles until scene 2 is ready, for at most ten seconds of looper time.
        repeat(10) { if (!AdManager.isReady("2")) idle() }
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        var closed = false
        // The native open ad is shown by starting AdNativeSplashActivity from the current
        // activity, not as a dialog. The int array is passed under the ActionViewClr parameter.
        AdManager.showAd("2", AdShowParams().setParam("ActionViewClr", intArrayOf(1, 2)), object : AdShowListener {
            override fun onAdClosed() { closed = true }
        })
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(AdNativeSplashActivity::class.java.name, intent.component?.className)
        val splash = Robolectric.buildActivity(AdNativeSplashActivity::class.java, intent).setup()
        repeat(3) { idle() }
        val content = splash.get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        // The NativeAdView sits two levels inside the content root.
        assertTrue((content.getChildAt(0) as android.view.ViewGroup).getChildAt(0) is NativeAdView)
        val skip = ArrayList<View>()
        content.findViewsWithText(skip, "Skip", View.FIND_VIEWS_WITH_TEXT)
        // Tapping Skip closes the ad: onAdClosed is called and the splash activity finishes.
        skip.first().performClick()
        idle()
        assertTrue(closed)
        assertTrue(splash.get().isFinishing)
    }
}
