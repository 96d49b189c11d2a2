/*
 * Log levels, each carrying an android.util.Log priority; NONE carries WARN.
 */
package com.android.library.common.billinglib

import android.util.Log

enum class LogLevel(val androidLogLevel:Int) {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    NONE(Log.WARN)
}
