package com.cydelor.plutussdk.config

import androidx.annotation.Keep

/** The units one network serves to a slot, with their prices. */
@Keep
data class AdChannelBean(val channelType: String, val ecpmInfoList: List<AdEcpmBean>)
