/*
 * A Serializable holder of eight nullable attribution fields, all null until set. toString prints
 * only network, campaign, adgroup and creative, so the tracker token, tracker name, click label
 * and adid never appear in it.
 */
package com.cydelor.moblie.universal_track.bean

import java.io.Serializable

/** Adjust's attribution as the Adjust channel broadcasts it to the app. */
class AdjustAttributionBean : Serializable {
    var trackerToken: String? = null
    var trackerName: String? = null
    var network: String? = null
    var campaign: String? = null
    var adgroup: String? = null
    var creative: String? = null
    var clickLabel: String? = null
    var adid: String? = null

    override fun toString(): String =
        "AdjustAttributionBean(network=$network, campaign=$campaign, adgroup=$adgroup, creative=$creative)"
}
