/*
 * Applies a country code from the server: an empty or "unknow" code clears the stored code and the
 * SDK setting, and any other code stamps the update time and is passed to IaaSdkConfig. Only a
 * valid code that differs from previousCountryCode is written to CountryCodeStore and, when
 * UniversalTracker is initialized, sent as a "country" user property.
 */
package com.cydelor.base.net

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.cydelor.base.CountryCodeStore
import com.cydelor.iaa.sdk.IaaSdkConfig
import com.cydelor.moblie.universal_track.UniversalTracker
import com.cydelor.moblie.universal_track.bean.CommendData

internal class ServerRequestManagerRequestCountryCode(
    private val countryCode: String,
    previousCountryCode: String,
    private val context: Context,
) {
    private val previousCountryCode: String = previousCountryCode

    operator fun invoke() {
        if (TextUtils.isEmpty(countryCode) || countryCode == "unknow") {
            CountryCodeStore.getInstance(context)?.setCountryCode("")
            IaaSdkConfig.setCountryCode(context, "")
        } else {
            // This branch does not write the code itself; e.g. "US" with previous "US" updates the
            // timestamp and SDK setting but leaves the stored code untouched.
            CountryCodeStore.getInstance(context)?.setCountyCodeUpdateDate(System.currentTimeMillis())
            IaaSdkConfig.setCountryCode(context, countryCode)
        }
        if (!TextUtils.isEmpty(countryCode) && countryCode != "unknow") {
            if (countryCode != previousCountryCode) {
                try {
                    CountryCodeStore.getInstance(context)?.setCountryCode(countryCode)
                    Log.d("ServerRequestManager", "saveCountryCode:$countryCode")
                    UniversalTracker.let {
                        if (it.getInstance().isInitialized()) {
                            val commendData = CommendData()
                            commendData.setExeCommend("add_user_property")
                            val bundle = Bundle()
                            bundle.putString("country", countryCode)
                            commendData.setCommendData(bundle)
                            it.getInstance().sendCommand("FireBase", commendData)
                        }
                    }
                } catch (e: RuntimeException) {
                    // A RuntimeException from the write or the tracker command clears the stored
                    // code.
                    e.printStackTrace()
                    CountryCodeStore.getInstance(context)?.setCountryCode("")
                }
            }
        }
    }
}
