/*
 * Serializable ad formats, each carrying a format name string; NONE carries an empty one.
 */
package com.cydelor.plutussdk.common

import java.io.Serializable

enum class AdType(val value: String) : Serializable {
    NONE(""),
    BA("Banner"),
    NA("Native"),
    SP("Splash"),
    IS("Interstitial"),
    RW("Rewarded"),
    RWIS("RewardedInterstitial"),
    MREC("Mrec");
}
