package com.cydelor.iaa.sdk

import androidx.annotation.Keep

/** One configuration of the IAA server: code 0 and the data, or an error code and message. */
@Keep
open class IaaResponse<T> {
    var code: Int = 0
    var msg: String? = null
    var data: T? = null
}
