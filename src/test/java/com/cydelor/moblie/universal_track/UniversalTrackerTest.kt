/*
 * Drives the tracker singleton through its public entry points and checks what each analytics
 * channel recorded. Analytics.onEvent and trackEvent send one event to Adjust, the Facebook logger
 * and Firebase, and a purchase or ad-impression bundle is reshaped differently for each channel.
 * Every test first calls init with a flag. With true, events reach the channels in this process.
 * With false, they leave as broadcasts addressed to TrackEventReceiver, which the last test
 * replays after calling init again with true. The checks read the last entries of each channel's
 * logged list, so entries left by earlier tests do not change the outcome.
 */
package com.cydelor.moblie.universal_track

import analytics.Analytics
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.cydelor.base.UniversalTrackerConfig
import com.cydelor.moblie.universal_track.bean.ClickEventData
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.CustomEventData
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UniversalTrackerTest {
    private lateinit var app: Application
    /**
     * Obtained when the test instance is built; every test calls init on it with its own config
     * before anything is tracked.
     */
    private val tracker = UniversalTracker.getInstance()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
    }

    @Test
    fun anEventLoggedByAScreenReachesEachChannel() {
        tracker.init(UniversalTrackerConfig.create(app, true))
        // One key/value pair follows the event name; the assertions show it arriving as an Adjust
        // partner parameter and as a Firebase bundle string under the same key "cause".
        Analytics.onEvent("main_language_select", "cause", "en")

        assertEquals("main_language_select", Adjust.getTrackedEvents().last().eventToken)
        assertEquals("en", Adjust.getTrackedEvents().last().partnerParameters["cause"])
        assertEquals("main_language_select", AppEventsLogger.getLoggedEvents().last().name)
        val firebase = FirebaseAnalytics.getInstance(app).getLoggedEvents().last()
        assertEquals("main_language_select", firebase.first)
        assertEquals("en", firebase.second.getString("cause"))
    }

    @Test
    fun aPurchaseGoesToAdjustAsRevenueAndToFacebookAsAPurchase() {
        tracker.init(UniversalTrackerConfig.create(app, true))
        val event = CustomEventData().apply {
            eventKey = "vip_purchase"
            eventData = Bundle().apply {
                putDouble("price", 4.99)
                putString("currency", "USD")
                putString("order_Id", "GPA.1")
                putString("sku", "weekly")
            }
        }
        tracker.trackEvent(event)

        val adjust = Adjust.getTrackedEvents().last()
        assertEquals("vip_purchase", adjust.eventToken)
        // Revenue is taken from the "price" double and the order id from "order_Id". The partner
        // map equals exactly sku to weekly, so price, currency and order id are removed from the
        // parameters rather than copied.
        assertEquals(4.99, adjust.revenue!!, 0.0)
        assertEquals("GPA.1", adjust.orderId)
        assertEquals(mapOf("sku" to "weekly"), adjust.partnerParameters)

        val purchase = AppEventsLogger.getLoggedEvents().last()
        // Facebook gets the price as valueToSum together with the "currency" string, while
        // Firebase still logs the event under its own key.
        assertEquals(4.99, purchase.valueToSum!!, 0.0)
        assertEquals("USD", purchase.currency)

        val firebase = FirebaseAnalytics.getInstance(app).getLoggedEvents().last()
        assertEquals("vip_purchase", firebase.first)
    }

    @Test
    fun facebookLogsAdImpressionsAndPlainEvents() {
        tracker.init(UniversalTrackerConfig.create(app, true))
        tracker.trackEvent(CustomEventData().apply {
            eventKey = "ad_show"
            eventData = Bundle().apply {
                putString("ad_Impression_Value", "0.02")
                putString("fb_currency", "USD")
            }
        })
        tracker.trackEvent(ClickEventData().apply { eventKey = "home_click" })

        // These are the last two Facebook entries in call order. ad_show is logged under the name
        // AdImpression, with its "0.02" string value parsed to the double 0.02. The click event
        // keeps its own key as its name.
        val logged = AppEventsLogger.getLoggedEvents().takeLast(2)
        assertEquals("AdImpression", logged[0].name)
        assertEquals(0.02, logged[0].valueToSum!!, 0.0)
        assertEquals("home_click", logged[1].name)
    }

    @Test
    fun anotherProcessHandsItsEventsAndCommandsToTheTrackingProcess() {
        // With false the tracker logs nothing locally; each call becomes a broadcast, so the
        // recorded intents are an event action followed by a command action.
        tracker.init(UniversalTrackerConfig.create(app, false))
        tracker.trackEvent(ClickEventData().apply { eventKey = "home_template_click" })
        tracker.sendCommand("FireBase", CommendData().apply {
            setExeCommend("add_user_property")
            setCommendData(Bundle().apply { putString("country", "FR") })
        })
        val sent = shadowOf(app).broadcastIntents
        assertEquals(listOf(UniversalTracker.ACTION_EVENT, UniversalTracker.ACTION_COMMAND), sent.map { it.action })
        // Every broadcast names TrackEventReceiver as its explicit component.
        assertTrue(sent.all { it.component?.className == TrackEventReceiver::class.java.name })

        // The ":event" process receives them.
        tracker.init(UniversalTrackerConfig.create(app, true))
        // Replaying the recorded intents after init(true) makes the click reach Firebase and
        // Adjust, and makes the command's bundle become a Firebase user property.
        sent.forEach { TrackEventReceiver().onReceive(app, it) }
        val analytics = FirebaseAnalytics.getInstance(app)
        assertEquals("home_template_click", analytics.getLoggedEvents().last().first)
        assertEquals("home_template_click", Adjust.getTrackedEvents().last().eventToken)
        assertEquals("FR", analytics.getUserProperties()["country"])
    }
}
