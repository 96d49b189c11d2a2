package com.cydelor.common.utils

/** The ad SDK's short-form log calls; lines go to Logger2. */
object FLogger {
    @JvmStatic fun d(tag: String, msg: String) = Logger2.debug(tag, msg)
    @JvmStatic fun i(tag: String, msg: String) = Logger2.info(tag, msg)
    @JvmStatic fun w(tag: String, msg: String) = Logger2.warn(tag, msg)
    @JvmStatic fun e(tag: String, msg: String) = Logger2.error(tag, msg)
}
