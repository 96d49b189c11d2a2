/*
 * Holds per-user values for the ad SDK: the attribution channel (default "organic"), a country
 * code, and a new-user flag. The country comes from settings first, then a server-supplied code,
 * then the device locale. The new-user flag is 1 within a day of the first install time kept in
 * AdSpManager and 0 after that.
 */
package com.cydelor.plutussdk.manager

import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import com.cydelor.plutussdk.AdSettings
import java.util.Locale

class UserProfile(private val ctx: Context, private val setting: AdSettings , private val sp: AdSpManager) {
    companion object {
        private const val TAG = "UserProfile"
    }

    // =====Property=====
    private var newUserState = -1

    public var channel: String = "organic"

    var countryCode: String = ""
        private set

    init {
        countryCode = resolveCountry("")
    }

    // =====Private=====
    private fun resolveCountry(serverCountryCode: String): String {
        return if (!TextUtils.isEmpty(setting.countryCode)) {
            setting.countryCode
        } else if (!TextUtils.isEmpty(serverCountryCode)) {
            serverCountryCode
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList.getDefault()[0].country
            } else {
                Locale.getDefault().country
            }
        }
    }

    private fun updateNewUserState() {
        // After the first computation the value is cached, so a user who passes the one-day mark
        // while the process runs stays at 1.
        if (newUserState >= 0) {
            return
        }
        newUserState = 1
        var firstInstallTime = sp.getFirstInstallTime()
        // On the first call with nothing stored, the current time is saved, so the flag becomes 1.
        if (firstInstallTime <= 0) {
            firstInstallTime = System.currentTimeMillis()
            sp.setFirstInstallTime(firstInstallTime)
        }
        // Example: an install time 25 hours old is over 86,400,000 ms, so the flag becomes 0.
        if (System.currentTimeMillis() - firstInstallTime > 24 * 60 * 60 * 1000) {   // over 1 day
            newUserState = 0
        }
    }

    // =====Public=====
    fun setCountryCode(cc: String) {
        // An empty cc falls back to the device locale unless settings supply a country.
        this.countryCode = resolveCountry(cc)
    }

    fun getNewUserState(): Int {
        updateNewUserState()
        return newUserState
    }
}
