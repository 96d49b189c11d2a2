package com.cydelor.plutussdk.config

import androidx.annotation.Keep

/** Per-unit extras of the server config: type overrides the slot's format for this unit. */
@Keep
data class AdEcpmExtraBeanOld(val type: String?)
