package com.cydelor.iaa.sdk

import android.content.Context

/** Settings the app hands to the IAA SDK. */
object IaaSdkConfig {
    /** The user's country code ("" when unknown). */
    @JvmStatic
    fun setCountryCode(context: Context, countryCode: String) = IaaSdk.saveCountry(context, countryCode)
}
