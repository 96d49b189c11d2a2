/*
 * Keeps the user profile's channel in line with the traffic-source SDK's attribution channel,
 * always stored lowercased. observeChannel first copies any channel the SDK already knows, then
 * registers a listener that runs the caller's block only when a later attribution carries a
 * different channel.
 */
package com.cydelor.plutussdk.manager

import android.text.TextUtils
import model.AttributionInfo
import attribution.AttributionListener
import com.lanrovo.trafficsource.TrafficSourceSdk
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext

class AdTrafficSourceManager(private val context: AdContext) {

    fun observeChannel(block: (() -> Unit)) {
        // This first copy never invokes block, even when it replaces the default channel.
        TrafficSourceSdk.getInstance().getAttributionInfo()?.channel?.let {
            context.userProfile.channel = it.lowercase()
        }
        TrafficSourceSdk.getInstance().registerAttributionListener(object : AttributionListener {
            override fun onAttributionUpdated(attributionInfo: AttributionInfo?) {
                attributionInfo?.channel?.let {
                    val channel = context.userProfile.channel
                    // The check compares lowercased values, so a stored "organic" and an update of
                    // "Organic" do not trigger block.
                    if (!TextUtils.equals(it.lowercase(), channel)) { // only handle when channel changed
                        Logger2.info(
                            TAG, "TrafficSource Channel changed! old: ${channel}, new: $it"
                        )
                        context.userProfile.channel = it.lowercase()
                        block.invoke()
                    }
                }
            }
        })
    }

    companion object {
        private const val TAG = "[Plutus]AdTrafficSrcManager"
    }
}
