/*
 * Logging contract with info and debug output and an adjustable level.
 */
package com.android.library.common.billinglib

interface ILogger {
    fun info(msg: String)
    fun debug(msg: String)
    fun setLogLevel(logLevel: LogLevel)
}
