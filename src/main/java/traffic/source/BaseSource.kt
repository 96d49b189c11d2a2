/*
 * Provides the logic shared by the attribution sources, which supply only their name. It detects a
 * fresh install from package timestamps and turns a link Uri's query string into an
 * AttributionInfo. In that result, known keys fill fixed fields and every parameter is also kept
 * in an ordered map.
 */
package traffic.source

import android.content.Context
import android.net.Uri
import logging.LogProvider
import logging.isDebug
import model.AttributionInfo

abstract class BaseSource {
    /**
     * Returns true while the app has never been updated, because the first install time and the
     * last update time are equal only then.
     */
    fun isFirstInstall(context: Context): Boolean {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return (packageInfo.firstInstallTime == packageInfo.lastUpdateTime)
    }

    abstract fun getSourceName(): String

    /**
     * parse targetUri
     */
    fun parseTargetUri(targetUri: Uri): AttributionInfo {
        val otherParamsMap: MutableMap<String, String> = LinkedHashMap()
        // A missing key yields null rather than an empty string. Later checks in subclasses, such
        // as comparing channel to a literal, then fail for absent parameters.
        val groupId = if (targetUri.queryParameterNames.contains("group_id")) targetUri.getQueryParameter("group_id") else null
        val resId = if (targetUri.queryParameterNames.contains("res_id")) targetUri.getQueryParameter("res_id") else null
        val campaignId = if (targetUri.queryParameterNames.contains("campaign_id")) {
            targetUri.getQueryParameter("campaign_id")
        } else {
            null
        }
        val channelId = if (targetUri.queryParameterNames.contains("channel_id")) {
            targetUri.getQueryParameter("channel_id")
        } else {
            null
        }
        val function = if (targetUri.queryParameterNames.contains("function_id")) {
            targetUri.getQueryParameter("function_id")
        } else {
            null
        }
        (if (com.lanrovo.trafficsource.TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(
            getSourceName(),
            "channel = " + channelId + ", campaign = " + campaignId +
                    ", appLinkCategory = " + groupId + ", appLinkResId = " + resId + ", functionId = " + function
        )
        // A LinkedHashMap keeps query order. getQueryParameter returns the first value of a
        // repeated key. A null value makes the !! throw, and the key is then silently skipped.
        for (key in targetUri.queryParameterNames) {
            try {
                otherParamsMap[key] = targetUri.getQueryParameter(key)!!
                (if (com.lanrovo.trafficsource.TrafficSourceSdk.getInstance().getConfig().isLogEnabled()) LogProvider.debugLogger else LogProvider.defaultLogger).d(
                    getSourceName(),
                    "param = " + key + ", value = " + otherParamsMap[key]
                )
            } catch (e: Exception) {
            }
        }
        return AttributionInfo(
            channelId,
            campaignId,
            groupId,
            resId,
            getSourceName(),
            function,
            otherParamsMap
        )
    }

}
