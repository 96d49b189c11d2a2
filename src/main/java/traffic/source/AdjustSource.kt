/*
 * Derives an install attribution from Adjust and hands it to a caller callback, possibly more than
 * once. When there is no application context or Adjust is disabled in the SDK config, it reports a
 * fixed "Organic" result and stops. Otherwise it first replays the last attribution saved as JSON
 * under the source name, then registers a local broadcast receiver that turns later Adjust
 * attribution broadcasts into a new AttributionInfo. The receiver saves that result and invokes
 * the callback again. If the tracker is already initialized, it also sends a fetch command so a
 * fresh broadcast can arrive.
 */
package traffic.source

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import broadcast.LocalBroadcaster
import com.google.gson.Gson
import com.cydelor.moblie.universal_track.UniversalTracker
import com.cydelor.moblie.universal_track.bean.AdjustAttributionBean
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.storagesdk.StorageManager
import common.AppHolder
import logging.LogProvider
import logging.isDebug
import model.AttributionInfo

class AdjustSource : BaseSource() {
    /**
     * Last known result, written by initialize and by the receiver; null means nothing has been
     * cached or received yet.
     */
    private var attribution: AttributionInfo? = null

    /**
     * The callback can fire twice or more: once from the cache here, then once per matching
     * broadcast, so callers must tolerate repeated results.
     */
    fun initialize(block: (AttributionInfo?) -> Unit, application: Application) {
        (if (com.lanrovo.trafficsource.TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(getSourceName(),
            "init")
        val context = AppHolder.getApplication()
        // The early return skips both the receiver registration and the fetch command, so the
        // "Organic" result is the only one delivered on this path.
        if (context == null || !com.lanrovo.trafficsource.TrafficSourceSdk.getInstance().getConfig().isAdjustEnabled()) {
            attribution = AttributionInfo("Organic", null, null, null, getSourceName(), null)
            block.invoke(attribution)
            return
        }
        // The key is the source name, the same key the receiver writes to. This ties the cache
        // read here to the receiver's save.
        val cachedChannel: String? = StorageManager.getStorage().getString(getSourceName(), "")
        (if (com.lanrovo.trafficsource.TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger)
            .d(getSourceName(),
                "cache channelString :" + cachedChannel
            )
        // Decoding errors are only logged, so a corrupt cache leaves attribution null and the
        // method continues to register for live updates.
        if (!cachedChannel.isNullOrEmpty()) {
            try {
                attribution = Gson().fromJson(cachedChannel, AttributionInfo::class.java)
                if (attribution != null) {
                    block.invoke (attribution)
                }
            } catch (e: Exception) {
                (if (com.lanrovo.trafficsource.TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).e(
                    getSourceName(),
                    "fromJson :" + e
                )
            }
        }
        // The receiver is registered before the fetch command is sent, so a broadcast triggered by
        // that command has a listener waiting.
        val filter = IntentFilter()
        filter.addAction("gx.action.adjust_attribution_changed")
        LocalBroadcaster.getInstance(context)
            .registerReceiver(AdjustAttributionReceiver(context, this, block), filter)

        if (UniversalTracker.getInstance().isInitialized()) {
            val commandData = CommendData()
            commandData.setExeCommend("fetch_attribution")
            UniversalTracker.getInstance().sendCommand("Adjust", commandData)
        }
    }


    /**
     * Holds the owning source so each broadcast can overwrite its attribution field, which
     * hasAttribution and isOrganic read.
     */
    private class AdjustAttributionReceiver(
        private val context: Context,
        private val sdkBean: AdjustSource,
        private val block: (AttributionInfo?) -> Unit,
    ) :
        BroadcastReceiver() {
        override fun onReceive(receivedContext: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            // Broadcasts whose target package is not this app are dropped without touching
            // attribution.
            if (!(intent.getPackage() == context.getPackageName())) {
                (if (com.lanrovo.trafficsource.TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger)
                    .d(sdkBean.getSourceName(),
                        "Broadcast received but adjustAttribution is null."
                    )
                return
            }
            if (intent.extras?.get("adjustAttribution") != null) {
                val tempBean: AdjustAttributionBean =
                    intent.extras?.get("adjustAttribution") as AdjustAttributionBean
                (if (com.lanrovo.trafficsource.TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(
                    sdkBean.getSourceName(),
                    "onGetAdjustAttribution:$intent"
                )
                // Network becomes the channel; campaign, adgroup and creative fill the next three
                // fields; the last field is set to an empty string.
                sdkBean.attribution =
                    AttributionInfo(tempBean.network,
                        tempBean.campaign,
                        tempBean.adgroup,
                        tempBean.creative,
                        sdkBean.getSourceName(),"")
                val info: String? = Gson().toJson(sdkBean.attribution)
                if (info != null) {
                    // A failed save is swallowed so the callback below still receives the new
                    // result.
                    try {
                        StorageManager.getStorage().putString(sdkBean.getSourceName(), info)
                    } catch (ignore: Exception) {
                    }
                }
                block.invoke(sdkBean.attribution)
                return
            }
            (if (com.lanrovo.trafficsource.TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger)
                .d(sdkBean.getSourceName(),
                    "Broadcast received but adjustAttribution is null."
                )
        }
    }

    override fun getSourceName(): String {
        return "AdjustSource"
    }

    fun hasAttribution(): Boolean {
        return attribution != null
    }

    fun isOrganic(): Boolean {
        // Also true before any result exists. For example, a null attribution or channel "Organic"
        // gives true, while channel "fb" gives false.
        return attribution == null || attribution?.channel == "Organic"
    }


}
