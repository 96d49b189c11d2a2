package com.cydelor.base.bean

import androidx.annotation.IntDef

/** The values of the in-app purchase switch of the remote config. */
@IntDef(IapSwitcher.OFF, IapSwitcher.ON)
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class IapSwitcher {
    companion object {
        const val OFF = 0
        const val ON = 1
    }
}
