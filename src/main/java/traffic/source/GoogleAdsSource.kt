/*
 * Reads a Google Ads deferred deep link that other code stores in a dedicated SharedPreferences
 * file, and reports a Google attribution once. On initialize, an already stored link is parsed
 * immediately; otherwise the file is checked again after ten seconds on the main thread. A change
 * listener also parses the link whenever the "deeplink" key is written. Every parse ends in
 * deliverResult, which invokes the callback only the first time, so whichever of these three paths
 * runs first determines the reported value.
 */
package traffic.source

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.lanrovo.trafficsource.TrafficSourceSdk
import common.AppHolder
import logging.LogProvider
import logging.isDebug
import model.AttributionInfo

/**
 * google ads
 */
class GoogleAdsSource : BaseSource() {

    private var finished = false
    private var attribution: AttributionInfo? = null
    private var callback: ((AttributionInfo?) -> Unit)? = null
    /**
     * Cached by getPrefs so the same SharedPreferences instance serves both reading and listener
     * registration.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; without this
     * reference the listener could be collected and stop firing.
     */
    private var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    fun initialize(block: (AttributionInfo?) -> Unit, application: Application) {
        (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(
            getSourceName(),
            "init"
        )
        callback = block
        val context = AppHolder.getApplication()
        if (context == null || !TrafficSourceSdk.getInstance()
                .getConfig().isGoogleAdsEnabled()
        ) {
            // The callback gets null and no listener is registered on this path.
            deliverResult()
            return
        }
        var data = getPrefs(context).getString("deeplink", null)
        (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(
            getSourceName(), "Deep link deeplinkCache: $data"
        )
        if (data == null || data.isEmpty()) {
            // Re-read the cached deep link after 10 seconds
            Handler(Looper.getMainLooper()).postDelayed({
                // Skips the delayed read if the change listener already delivered a result within
                // the ten seconds.
                if (finished) {
                    return@postDelayed
                }
                data = getPrefs(context).getString("deeplink", null)
                (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(
                    getSourceName(),
                    "Deep link deeplinkCache after 10s: $data"
                )
                parseDeepLink(data)
            }, 10000)
        } else {
            parseDeepLink(data)
        }
        prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(
                getSourceName(), "Deep link changed"
            )
            if ("deeplink" == key) {
                val data = sharedPreferences.getString(key, null)
                // The timestamp is stored as a long and read back as raw double bits; it is only
                // logged.
                val bits = sharedPreferences.getLong("timestamp", 0)
                (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(
                    getSourceName(),
                    "Deep link retrieved: " + data + " cTime = " + Double.fromBits(bits)
                )
                parseDeepLink(data)
            }
        }
        getPrefs(context).registerOnSharedPreferenceChangeListener(prefsListener)
    }

    /**
     * get SharedPreferences
     */
    private fun getPrefs(context: Context): SharedPreferences {
        // The first context passed wins; later calls reuse the stored instance.
        if (prefs == null) {
            prefs = context.getSharedPreferences(
                "google.analytics.deferred.deeplink.prefs",
                Context.MODE_PRIVATE
            )
        }
        return prefs!!
    }

    /**
     * Sets attribution from a link string. Empty or null input, a parse error, or a channel other
     * than "google" all leave it null. The finally block delivers in every case, so an empty first
     * read still completes the callback with null.
     */
    private fun parseDeepLink(data: String?) {
        try {
            if (data == null || data.isEmpty()) {
                attribution = null
            } else {
                val targetUri = Uri.parse(data)
                val attribution = parseTargetUri(targetUri)
                if (attribution.channel == "google") {
                    this.attribution = attribution
                } else {
                    this.attribution = null
                }
            }
        } catch (e: Exception) {
            (if (TrafficSourceSdk.getInstance().getConfig().isLogEnabled()) LogProvider.debugLogger else LogProvider.defaultLogger).e("GoogleAdsSource", "dealSpData error " + e.message)
            attribution = null
        } finally {
            deliverResult()
        }
    }


    override fun getSourceName(): String {
        return "GoogleAdsSource"
    }

    /**
     * Once finished is set, later parses from the listener still change attribution, which
     * isUnattributed reflects, but the callback is not called again.
     */
    private fun deliverResult() {
        if (finished) {
            return
        }
        (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(getSourceName(),
            "response googleBean = $attribution"
        )
        finished = true
        callback?.invoke(attribution)
    }

    fun isUnattributed(): Boolean {
        return attribution == null
    }

}
