/*
 * Gives any Context a country lookup that prefers the code saved in CountryCodeStore and falls
 * back to the default locale's country.
 */
package com.cydelor.base

import android.content.Context
import android.os.Build
import android.os.LocaleList
import com.cydelor.common.utils.AppContextHolder
import java.util.Locale

//获取国家code
fun Context.getCountry2(): String? {
    return resolveCountry()
}

private fun resolveCountry(): String? {
    val countryCodeStore = CountryCodeStore.getInstance(AppContextHolder.getContext())
    var country = countryCodeStore?.getCountryCode()
    if (country.isNullOrEmpty()) {
        // An empty stored code counts as missing, like null.
        country = getDefaultLocale().getCountry()
    }
    return country
}

private fun getDefaultLocale(): Locale {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // From API 24 the first entry of the default locale list is used, which is the user's top
        // preferred locale.
        LocaleList.getDefault()[0]
    } else {
        Locale.getDefault()
    }
}
