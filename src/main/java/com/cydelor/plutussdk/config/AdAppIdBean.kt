package com.cydelor.plutussdk.config

import androidx.annotation.Keep

/** The app id a network is started with, for one slot; tag names the config block it came from. */
@Keep
data class AdAppIdBean(val channelType: String, val platformAppId: String, val tag: String, val slotId: Int)
