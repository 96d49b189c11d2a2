package com.cydelor.common.utils

/**
 * Switch for the app's debug logging (Logger2, Logger, LogUtils). Warnings and errors are always
 * written.
 */
object LogConfig {
    @Volatile
    private var enabled = true

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun isLogEnabled(): Boolean = enabled
}
