package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import errors.AdError2

/** A channel's answer when it could not load at all (not started, or a format it doesn't serve). */
class AdUnitFailed(context: AdContext) : AdUnit(context, AdLoadParam.empty) {
    init {
        setStatus(Status.ShowFailed)
        setError(AdError2(-1, "load failed"))
    }

    override fun isValid() = false

    override fun toString() = "AdUnitFailed"
}
