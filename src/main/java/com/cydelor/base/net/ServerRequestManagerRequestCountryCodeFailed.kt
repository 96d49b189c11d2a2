/*
 * Failure handler for the country-code request; it only logs the wrapped throwable, changing no
 * stored state.
 */
package com.cydelor.base.net

import android.util.Log
import com.cydelor.network.shine.exception.RequestException

internal object ServerRequestManagerRequestCountryCodeFailed : (RequestException) -> Unit {

    override fun invoke(it: RequestException) {
        Log.d("ServerRequestManager", "request CountryCode failed = ${it.throwable}")
    }
}
