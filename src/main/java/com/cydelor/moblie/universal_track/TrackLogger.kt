/*
 * Passes d and e lines to android.util.Log only while the volatile enabled flag is true, and drops
 * them otherwise.
 */
package com.cydelor.moblie.universal_track

import android.util.Log

/** The tracker's log; silent until UniversalTracker.setLogEnabled(true). */
object TrackLogger {
    @Volatile
    var enabled = false

    fun d(tag: String, msg: String) {
        if (enabled) Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        if (enabled) Log.e(tag, msg)
    }
}
