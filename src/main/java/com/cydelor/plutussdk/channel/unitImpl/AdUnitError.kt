package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import errors.AdError2

/** The answer of a load or show that failed: no ad, only the error's code and message. */
class AdUnitError(context: AdContext, val code: Int, val msg: String) : AdUnit(context, AdLoadParam.empty) {
    init {
        setStatus(Status.ShowFailed)
        setError(AdError2(code, msg))
    }

    override fun isValid() = false

    override fun toString() = "AdUnitError(code=$code, msg=$msg)"
}
