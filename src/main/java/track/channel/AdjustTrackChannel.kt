/*
 * Sends app events to the Adjust SDK and relays its attribution back into the app. init reads the
 * Adjust settings from the shared config. initAdjust then builds an AdjustConfig, hooks the SDK's
 * success, failure and attribution callbacks, starts the SDK and forwards activity pause and
 * resume to it. trackEvent maps each EventData bundle onto an AdjustEvent with revenue, order id
 * and partner parameters. Attribution updates are copied into one bean that is broadcast inside
 * the app package, and the fetch_attribution command re-sends it.
 */
package track.channel

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.text.TextUtils
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustEventFailure
import com.adjust.sdk.AdjustEventSuccess
import com.adjust.sdk.AdjustSessionFailure
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.LogLevel
import com.cydelor.moblie.universal_track.TrackLogger
import com.cydelor.moblie.universal_track.UniversalConfig
import com.cydelor.moblie.universal_track.bean.AdjustAttributionBean
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData
import com.cydelor.moblie.universal_track.trackchannel.config.AdjustTrackConfig
import broadcast.LocalBroadcaster
import track.core.EventBase
import track.core.ITrackChannel
import java.security.InvalidParameterException

class AdjustTrackChannel : ITrackChannel {
    /**
     * Set from the shared config in init; it selects sandbox versus production and verbose versus
     * suppressed SDK logging.
     */
    private var debugEnabled = false
    private lateinit var config: AdjustTrackConfig
    /**
     * Null until the SDK first reports attribution; fetch_attribution only rebroadcasts once this
     * is set.
     */
    private var attribution: AdjustAttributionBean? = null
    private lateinit var application: Application
    fun getName(): String = "Adjust"

    fun init(universalConfig: UniversalConfig) {
        // The map itself must be non-null or !! throws; only the entry is checked.
        val config = universalConfig.getTrackConfigMap()!!["adjust_config"]
        // If this check or the type check below fails, init returns before config and application
        // are assigned, so initAdjust does not run and the SDK is not created.
        if (config == null) {
            TrackLogger.e("UniversalTracker", "AdjustTrackChannel init error : config is null")
            return
        }
        if (config !is AdjustTrackConfig) {
            TrackLogger.e("UniversalTracker", "AdjustTrackChannel init error : config class is not match AdjustTrackConfig")
            return
        }
        this.config = config
        application = universalConfig.getApplication()!!
        debugEnabled = universalConfig.isDebug()
        initAdjust()
    }

    private fun initAdjust() {
        val environment = if (debugEnabled) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        val adjustToken = config.appToken
        // An empty or null token stops initialisation with an exception instead of starting the
        // SDK.
        if (TextUtils.isEmpty(adjustToken)) {
            throw InvalidParameterException("Init AdjustTrackChannel with error : adjustToken is null")
        }
        val adjustConfig = AdjustConfig(application.applicationContext, adjustToken, environment)
        adjustConfig.setLogLevel(if (debugEnabled) LogLevel.VERBOSE else LogLevel.SUPRESS)
        // Each SDK callback goes to a private method that only logs, except attribution changes,
        // which also update and broadcast the bean.
        adjustConfig.setOnEventTrackingSucceededListener { adjustEventSuccess: AdjustEventSuccess ->
            onEventTrackingSucceeded(
                adjustEventSuccess
            )
        }
        adjustConfig.setOnEventTrackingFailedListener { adjustEventFailure: AdjustEventFailure ->
            onEventTrackingFailed(
                adjustEventFailure
            )
        }
        adjustConfig.setOnSessionTrackingSucceededListener { adjustSessionSuccess: AdjustSessionSuccess ->
            onSessionTrackingSucceeded(
                adjustSessionSuccess
            )
        }
        adjustConfig.setOnSessionTrackingFailedListener { adjustSessionFailure: AdjustSessionFailure ->
            onSessionTrackingFailed(
                adjustSessionFailure
            )
        }
        adjustConfig.setOnAttributionChangedListener { adjustAttribution: AdjustAttribution? ->
            onAttributionChanged(
                adjustAttribution
            )
        }
        // Event buffering is switched on, so the SDK may hold tracked events and send them in
        // batches.
        adjustConfig.setEventBufferingEnabled(true)
        Adjust.onCreate(adjustConfig)
        // Registered after onCreate, so only activity pauses and resumes from this point on reach
        // the SDK.
        registerLifecycleCallbacks(application)

        TrackLogger.d("UniversalTracker", "Adjust: Channel init finish")
    }


    private fun onEventTrackingSucceeded(adjustEventSuccess: AdjustEventSuccess?) {
        TrackLogger.d("UniversalTracker", "Adjust: TrackingSucceeded: $adjustEventSuccess")
    }

    private fun onEventTrackingFailed(adjustEventFailure: AdjustEventFailure?) {
        TrackLogger.d("UniversalTracker", "Adjust: TrackingFailed: $adjustEventFailure")
    }

    private fun onSessionTrackingSucceeded(adjustSessionSuccess: AdjustSessionSuccess?) {
        TrackLogger.d("UniversalTracker", "Adjust SessionTrackingSucceeded: $adjustSessionSuccess")
    }

    private fun onSessionTrackingFailed(adjustSessionFailure: AdjustSessionFailure?) {
        TrackLogger.d("UniversalTracker", "Adjust: SessionTrackingFailed: $adjustSessionFailure")
    }

    private fun onAttributionChanged(adjustAttribution: AdjustAttribution?) {
        TrackLogger.d("UniversalTracker", "Adjust: OnAttributionChanged : $adjustAttribution")
        // The bean is created once and then updated in place, so later broadcasts carry the newest
        // values.
        if (attribution == null) {
            attribution = AdjustAttributionBean()
        }
        // A null attribution leaves the fields as they were, but the bean is still broadcast
        // below.
        if (adjustAttribution != null) {
            attribution?.adgroup = adjustAttribution.adgroup
            attribution?.adid = adjustAttribution.adid
            attribution?.campaign = adjustAttribution.campaign
            attribution?.clickLabel = adjustAttribution.clickLabel
            attribution?.creative = adjustAttribution.creative
            attribution?.network = adjustAttribution.network
            attribution?.trackerName = adjustAttribution.trackerName
            attribution?.trackerToken = adjustAttribution.trackerToken
        }
        broadcastAttribution()
    }

    private fun registerLifecycleCallbacks(application: Application) {
        // Every activity pause and resume in the app is forwarded, which keeps the SDK's session
        // state in step with the foreground activity.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                Adjust.onPause()
            }

            override fun onActivityResumed(activity: Activity) {
                Adjust.onResume()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun broadcastAttribution() {
        val intent = Intent()
        // Receivers match this action and read the bean from the adjustAttribution extra;
        // setPackage limits delivery to this app's package.
        intent.action = "gx.action.adjust_attribution_changed"
        intent.putExtra("adjustAttribution", attribution)
        intent.setPackage(application.packageName)
        LocalBroadcaster.getInstance(application).sendBroadcast(intent)
    }

    fun onCustomEvent(eventBase: EventBase) {}
    override fun trackEvent(eventData: EventData) {
        val adjustEvent = AdjustEvent(eventData.eventKey)
        val bundle = eventData.eventData
        if (null != bundle && !bundle.isEmpty) {
            // Bundle.getDouble gives 0.0 when price is absent or not a double, so such events
            // carry no revenue.
            val single = bundle.getDouble("price")
            if (single > 0) {
                // For example, price 4.99 with currency EUR records revenue 4.99 EUR.
                adjustEvent.setRevenue(bundle.getDouble("price"), bundle.getString("currency"))
            }
            if (!TextUtils.isEmpty(bundle.getString("order_Id"))) {
                adjustEvent.setOrderId(bundle.getString("order_Id"))
            }
            // Every other key becomes a partner parameter read with getString, which yields null
            // for non-string values. For example, {price=1.5, currency=EUR, order_Id=A1, level=3}
            // gives revenue 1.5 EUR, order id A1 and partner parameter level.
            val keys: Set<String> = bundle.keySet()
            for (key in keys) {
                if ("price" != key && "currency" != key && "order_Id" != key) {
                    adjustEvent.addPartnerParameter(key, bundle.getString(key))
                }
            }
        }
        // Events with a null or empty bundle are still sent, carrying only the event key.
        Adjust.trackEvent(adjustEvent)
        TrackLogger.d("UniversalTracker", "AdjustTrackChannel receive event :$eventData -- pid : " + Process.myPid())
        TrackLogger.d("AdjustState", "receive event :$eventData -- pid : " + Process.myPid())
    }

    override fun handleCommand(commendData: CommendData) {
        // An exception raised while handling a command is logged here and not passed to the
        // caller.
        try {
            // Other commands are only logged.
            if ("fetch_attribution" == commendData.exeCommend) {
                if (attribution != null) {
                    broadcastAttribution()
                } else {
                    TrackLogger.d("UniversalTracker", "receive commend fetch_attribution but attribution is null")
                }
            }
            TrackLogger.d("UniversalTracker", "AdjustTrackChannelImpl execute commend  :" + commendData + "---- pid : " + Process.myPid())
            TrackLogger.d("AdjustState", "execute commend :" + commendData + "---- pid : " + Process.myPid())
        } catch (e: Exception) {
            TrackLogger.e("UniversalTracker", "AdjustTrackChannelImpl  " + e.message)
        }
    }

    override fun getDoubleParam(value: String?, defaultValue: Double): Double {
        return super.getDoubleParam(value, defaultValue)
    }
}
