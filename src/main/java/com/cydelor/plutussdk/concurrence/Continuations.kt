package com.cydelor.plutussdk.concurrence

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes the continuation only while it is still waiting: a network callback that answers twice,
 * or after a timeout cancelled the wait, is dropped.
 */
fun <T> resumeSafely(cont: CancellableContinuation<T>, value: T) {
    if (cont.isActive) cont.resume(value)
}

fun <T> CancellableContinuation<T>.safeResume(value: T) = resumeSafely(this, value)
