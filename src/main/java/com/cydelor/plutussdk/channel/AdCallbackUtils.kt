package com.cydelor.plutussdk.channel

import android.os.Handler
import android.os.Looper
import com.cydelor.common.utils.Logger2

/**
 * Hands a load or bid result to the caller's callback: at once (dispatch, deliver), guarded
 * against the callback's own exceptions (safeInvoke), or posted to the main thread (postResult).
 */
object AdCallbackUtils {
    private val main by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic fun <T> dispatch(cb: (T) -> Unit, value: T) = cb(value)
    @JvmStatic fun <T> deliver(cb: (T) -> Unit, value: T) = cb(value)

    @JvmStatic fun <T> safeInvoke(cb: (T) -> Unit, value: T) {
        try {
            cb(value)
        } catch (e: Exception) {
            Logger2.error("[Plutus]AdCallbackUtils", "callback failed: $e")
        }
    }

    @JvmStatic fun <T> postResult(cb: (T) -> Unit, value: T) {
        main.post { cb(value) }
    }
}

fun <T> ((T) -> Unit).dispatch(value: T) = AdCallbackUtils.dispatch(this, value)
fun <T> ((T) -> Unit).deliver(value: T) = AdCallbackUtils.deliver(this, value)
fun <T> ((T) -> Unit).notify(value: T) = AdCallbackUtils.dispatch(this, value)
