/*
 * Asks a remote API, keyed by the app's package name, whether this install came from a social
 * media channel, and reports the answer through the callback. A response with a record stores the
 * channel and KOL names and builds an AttributionInfo from them. A response without a record, or a
 * failed request, only records that an answer came back. status tracks whether any response
 * arrived, and the name fields feed hasNoChannelInfo.
 */
package traffic.source

import android.app.Application
import android.text.TextUtils
import api.SocialMediaApi
import api.SocialMediaCallback
import com.lanrovo.trafficsource.net.SocialMediaInfo
import logging.LogProvider
import logging.isDebug
import model.AttributionInfo

/**
 * socialMedia
 */
class SocialMediaSource : BaseSource() {

    private var channelName: String = ""
    private var kolName: String = ""
    /**
     * -1 until the request returns. It becomes 1 when a record is found and 0 when no record is
     * found or the request fails.
     */
    private var status: Int = -1

    private var attribution: AttributionInfo? = null

    /**
     * Unlike the other sources this does not check a config flag or context. The callback fires
     * once per request result, on whatever thread the API uses for its callbacks.
     */
    fun initialize(block: (AttributionInfo?) -> Unit, application: Application) {
        (if (com.lanrovo.trafficsource.TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d(getSourceName(), "init")
        val requestApi = SocialMediaApi.getInstance()
        requestApi.requestChannel(application.packageName, object : SocialMediaCallback<SocialMediaInfo> {
            override fun onSuccess(response: SocialMediaInfo) {
                (if (com.lanrovo.trafficsource.TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d("NaturalUserConfig",
                    "SocialMediaSource onSuccess response: ${response.hasRecord},  ${response.kolName} ,${response.channelName}"
                )
                (if (com.lanrovo.trafficsource.TrafficSourceSdk.getInstance().getConfig().isLogEnabled()) LogProvider.debugLogger
                else LogProvider.defaultLogger).d("NaturalUserConfig",
                    "response  hasRecord: " + response.hasRecord
                )
                if (response.hasRecord) {
                    //命中记录
                    status = 1
                    channelName = response.channelName
                    kolName = response.kolName
                    // Channel name and KOL name fill the first two fields; the remaining fields,
                    // including the source name, are empty strings.
                    attribution = AttributionInfo(channelName, kolName,"","","","")
                    (if (com.lanrovo.trafficsource.TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d("NaturalUserConfig",
                        "SocialMediaSource user channelName: ${channelName}, kolName: ${kolName}"
                    )
                } else {
                    //没有命中记录
                    status = 0
                    (if (com.lanrovo.trafficsource.TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).d("NaturalUserConfig", " not SocialMediaSource user")
                }
                // Without a record, attribution keeps its previous value, null on a first call.
                block.invoke(attribution)
            }

            override fun onFail(errorCode: Int, msg: String?, e: Throwable?) {
                (if (com.lanrovo.trafficsource.TrafficSourceSdk.isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger).e("NaturalUserConfig", "requestSocialMediaChannel error : $msg}")
                status = 0
                block.invoke(attribution)
            }
        })

    }


    override fun getSourceName(): String {
        return "SocialMediaSource"
    }

    fun hasResponded(): Boolean {
        // True after either onSuccess or onFail, so a failed request also counts as answered.
        return status != -1
    }

    // channelName和kolName都为空
    fun hasNoChannelInfo(): Boolean {
        // Also true before any response, since both names start as empty strings.
        return TextUtils.isEmpty(channelName) && TextUtils.isEmpty(kolName)
    }

}
