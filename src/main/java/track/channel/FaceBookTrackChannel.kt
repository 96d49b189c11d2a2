/*
 * Sends app events to the Facebook SDK through an AppEventsLogger. init reads the Facebook
 * settings from the shared config, and initFacebook starts the SDK and creates the logger that
 * trackEvent needs. trackEvent picks one of three paths per event. It logs a purchase when the
 * bundle has a positive price and a currency, an AdImpression event when it has a positive ad
 * impression value and fb_currency, and otherwise a plain event under the event key. Commands are
 * ignored.
 */
package track.channel

import android.app.Application
import android.os.Process
import android.text.TextUtils
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.cydelor.moblie.universal_track.TrackLogger
import com.cydelor.moblie.universal_track.UniversalConfig
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData
import com.cydelor.moblie.universal_track.trackchannel.config.FaceBookTrackConfig
import track.core.ITrackChannel
import java.math.BigDecimal
import java.security.InvalidParameterException
import java.util.Currency

class FaceBookTrackChannel : ITrackChannel {
    private lateinit var config: FaceBookTrackConfig
    private var debugEnabled = false
    /**
     * Stays null until initFacebook completes; trackEvent drops every event while it is null.
     */
    private var logger: AppEventsLogger? = null
    private lateinit var application: Application
    fun getName(): String = "FaceBook"

    fun init(universalConfig: UniversalConfig) {
        val config = universalConfig.getTrackConfigMap()!!["facebook_config"]
        // This check and the type check below return before config and application are set, which
        // leaves logger null.
        if (config == null) {
            TrackLogger.e("UniversalTracker", "FaceBookTrackChannel init error : config is null")
            return
        }
        if (config !is FaceBookTrackConfig) {
            TrackLogger.e("UniversalTracker", "FaceBookTrackChannel init error : config class is not match FaceBookTrackConfig")
            return
        }
        this.config = config
        application = universalConfig.getApplication()!!
        debugEnabled = universalConfig.isDebug()
        initFacebook()
        TrackLogger.d("UniversalTracker", "FaceBook: Channel init finish")
    }

    private fun initFacebook() {
        val fbAppId = config.pixelId
        // pixelId is used as the SDK application id; an empty one aborts with an exception.
        if (TextUtils.isEmpty(fbAppId)) {
            throw InvalidParameterException("Init FaceBookTrackChannel with error : fbAppId is null")
        }
        FacebookSdk.setApplicationId(fbAppId!!)
        // Skips sdkInitialize when the SDK has already been initialised in this process.
        if (!FacebookSdk.isInitialized()) {
            val appContext = application.applicationContext
            FacebookSdk.sdkInitialize(appContext)
        }
        AppEventsLogger.activateApp(application)
        FacebookSdk.fullyInitialize()
        // Created last, so trackEvent only sees a logger after all SDK setup steps above have run.
        logger = AppEventsLogger.newLogger(application)
    }

    override fun trackEvent(eventData: EventData) {
        if (logger == null) return
        val bundle = eventData.eventData
        if (null != bundle) {
            val single = bundle.getDouble("price")
            // The purchase path needs a price above 0, a non-empty currency and no
            // facebook_no_purchase_tag. Failing any check falls through to the checks below with
            // the bundle untouched.
            if (single > 0) {
                if (!TextUtils.isEmpty(bundle.getString("currency"))) {
                    if (TextUtils.isEmpty(bundle.getString("facebook_no_purchase_tag"))) {
                        // Built from the double's string form, so 4.99 becomes exactly 4.99 rather
                        // than its binary expansion.
                        val purchaseAmount = BigDecimal(bundle.getDouble("price").toString())
                        // Currency.getInstance throws IllegalArgumentException for a code that is
                        // not an ISO 4217 currency, and nothing here catches it.
                        val currency = Currency.getInstance(bundle.getString("currency"))
                        // price and currency are removed from the event's own bundle, so only the
                        // remaining keys go out as purchase parameters.
                        bundle.remove("price")
                        bundle.remove("currency")
                        logger!!.logPurchase(purchaseAmount, currency, bundle)
                        TrackLogger.d(
                            "UniversalTracker",
                            "FaceBookTrackChannel logPurchase--> purchaseAmount:" + purchaseAmount
                                + ",currency:" + currency + " ---- pid : " + Process.myPid()
                        )
                        TrackLogger.d(
                            "FaceBookState",
                            "logPurchase--> purchaseAmount:" + purchaseAmount + ",currency:" + currency + " ---- pid : " + Process.myPid()
                        )
                        return
                    }
                }
            }
            // The value arrives as a string and is parsed with getDoubleParam. fb_currency must
            // also be non-empty, and it stays in the bundle as a parameter.
            if (getDoubleParam(bundle.getString("ad_Impression_Value")) > 0) {
                if (!TextUtils.isEmpty(bundle.getString("fb_currency"))) {
                    val adImpressionValue = bundle.getString("ad_Impression_Value")
                    // Removed so the value is sent as the event's value, not repeated as a
                    // parameter. For example, ad_Impression_Value "0.002" with fb_currency "USD"
                    // logs AdImpression with value 0.002 and parameter fb_currency.
                    bundle.remove("ad_Impression_Value")
                    logger!!.logEvent(
                        "AdImpression",
                        (getDoubleParam(adImpressionValue)),
                        bundle
                    )
                    TrackLogger.d(
                        "UniversalTracker",
                        "FaceBookTrackChannel receive event :" + eventData + ",ad_Impression_Value:" + adImpressionValue + "---- pid : " + Process.myPid()
                    )
                    TrackLogger.d(
                        "FaceBookState",
                        "receive event :" + eventData + ",ad_Impression_Value:" + adImpressionValue + "---- pid : " + Process.myPid()
                    )
                    return
                }
            }
        }
        // Fallback for all other events, including a null bundle; the bundle is passed as it was
        // received.
        logger!!.logEvent(eventData.eventKey, eventData.eventData)
        TrackLogger.d("UniversalTracker", "FaceBookTrackChannel receive event :$eventData---- pid : " + Process.myPid())
        TrackLogger.d("FaceBookState", "receive event :$eventData---- pid : " + Process.myPid())
    }

    override fun handleCommand(commendData: CommendData) {}
    override fun getDoubleParam(value: String?, defaultValue: Double): Double {
        return super.getDoubleParam(value, defaultValue)
    }
}
