/*
 * Obtains a Facebook attribution from a deferred app link on first install, or from the link that
 * opened an activity, and reports it exactly once. initialize stores the callback, makes sure the
 * Facebook SDK is up, and loads any cached JSON result. On a first install not yet fetched, it
 * then asks for the deferred link. handleActivity is meant to be called per activity; it stands
 * aside during that first fetch and otherwise reads the activity's link. Both paths end in
 * deliverResult, whose once-only flag means the first path to finish decides what the callback
 * receives.
 */
package traffic.source

import android.app.Activity
import android.app.Application
import com.facebook.applinks.AppLinkData
import com.google.gson.Gson
import com.lanrovo.trafficsource.TrafficSourceSdk
import com.cydelor.storagesdk.StorageManager
import common.AppHolder
import common.SessionStore
import facebook.FacebookSdkHelper
import logging.LogProvider
import logging.isDebug
import model.AttributionInfo

class FacebookSource : BaseSource() {

    /**
     * Set on the first delivery. Later calls still update attribution and storage but do not
     * invoke the callback again.
     */
    private var fetched = false
    private var attribution: AttributionInfo? = null
    /**
     * Must be assigned by initialize before handleActivity runs, since deliverResult invokes it.
     */
    private lateinit var block:(AttributionInfo?) -> Unit

    fun initialize(block:(AttributionInfo?) -> Unit, application: Application) {
        (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(getSourceName(), "init")
        this.block = block
        val context = AppHolder.getApplication()
        if (context == null || !TrafficSourceSdk.getInstance().getConfig().isFacebookEnabled()) {
            // Delivers whatever attribution holds, null at this point unless set before, and skips
            // SDK setup and fetching.
            deliverResult()
            return
        }

        if (!FacebookSdkHelper.isInitialized()) {
            FacebookSdkHelper.initialize(context)
            FacebookSdkHelper.setAutoInitEnabled(true)
            FacebookSdkHelper.fullyInitialize()
        }
        val cacheStr: String? = StorageManager.getStorage().getString(getSourceName(), "")
        (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(getSourceName(),
            "cache channelString :$cacheStr"
        )
        if (!cacheStr.isNullOrEmpty()) {
            try {
                // The cached result is not delivered here. It only becomes the payload if a later
                // deliverResult fires without replacing it, for example when handleActivity finds
                // no link.
                attribution = Gson().fromJson(cacheStr, AttributionInfo::class.java)
            } catch (e: Exception) {
                (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).e(getSourceName(),
                    "fromJson :$e"
                )
            }
        }

        val hasFetch: Boolean = StorageManager.getStorage().getBoolean("hasFetch", false)
        // Outside a first install that has not fetched yet, initialize delivers nothing itself,
        // and delivery waits for handleActivity.
        if (isFirstInstall(context) && !hasFetch) {
            AppLinkData.fetchDeferredAppLinkData(context) { appLinkData ->
                SessionStore.put(context, "hasFetch", true)
                if (appLinkData == null || appLinkData.targetUri == null) {
                    (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(
                        getSourceName(),
                        "fetchDeferredAppLinkData no linkdata"
                    )
                    deliverResult()
                    return@fetchDeferredAppLinkData
                }
                val targetUri = appLinkData.targetUri
                if (targetUri != null) {
                    attribution = parseTargetUri(targetUri)
                    // The JSON is written under the source name, the same key initialize reads the
                    // cache from.
                    SessionStore.put(context, getSourceName(), Gson().toJson(attribution))
                    deliverResult()
                }
            }
        }
    }

    override fun getSourceName(): String {
        return "FacebookSource"
    }

    fun handleActivity(activity: Activity) {
        val hasFetch = SessionStore.getHasFetch(activity) as Boolean
        val targetUri = activity.intent.data
        (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(getSourceName(),
            "onCreate targetUri = " + targetUri + " activity = " + activity.componentName
        )
        // During a fresh install with the deferred fetch still pending, the fetch callback owns
        // delivery, so nothing is done here.
        if (isFirstInstall(activity) && !hasFetch) {
            return
        }
        val appLinkData = AppLinkData.createFromActivity(activity)
        (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(getSourceName(),
            "onCreate appLinkData = $appLinkData"
        )
        if (appLinkData == null || appLinkData.targetUri == null) {
            deliverResult()
            return
        }
        val deliveryTargetUri = appLinkData.targetUri!!
        val tempAttribution = parseTargetUri(deliveryTargetUri)
        // Only links whose channel_id is "fb" count. Any other link clears attribution, including
        // a cached one, and delivers null.
        if (tempAttribution.channel != "fb") {
            attribution = null
            deliverResult()
            return
        }
        attribution = tempAttribution!!
        SessionStore.put(activity, getSourceName(), Gson().toJson(attribution))
        deliverResult()
    }

    /**
     * Synchronized so the check and set of fetched cannot interleave when the fetch callback and
     * handleActivity reach it at the same time.
     */
    @Synchronized
    private fun deliverResult() {
        if (fetched) {
            return
        }
        (if (TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(getSourceName(),
            "response facebookBean = $attribution"
        )
        fetched = true
        block.invoke(attribution)
    }

    fun hasNoAttribution(): Boolean {
        return attribution == null
    }

}
