/*
 * Keeps an integer tally in a PreferenceStore under one key, where a missing key reads as 0.
 */
package com.cydelor.iaa.sdk.common

import com.cydelor.common.utils.Logger2
import com.cydelor.iaa.sdk.preference.PreferenceStore

class IaaCounter constructor(@JvmField val key: String, private val sp: PreferenceStore) {

    var count: Int
        get() {
            return if (sp.contains(key)) {
                sp.getInt(key, 0)
            } else {
                0
            }
        }
        set(value) {
            sp.setInt(key, value)
        }

    /**
     * Reads, adds one, writes back and logs; on a fresh key the first call stores and returns 1.
     */
    fun increment(): Int {
        return (count + 1).also {
            count = it
            Logger2.log(TAG, "Total $key amount: $it")
        }
    }

    companion object {
        private const val TAG = "IaaProperty"
    }
}
