package com.cydelor.plutussdk.concurrence

import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the continuation only while it is still waiting: a network callback that answers twice,
 * or after a timeout cancelled the wait, is dropped.
 */
fun <T> resumeSafely(cont: CancellableContinuation<T>, value: T) {
    if (cont.isActive) cont.resumeWith(Result.success(value))
}

fun <T> CancellableContinuation<T>.safeResume(value: T) = resumeSafely(this, value)

fun <T> CancellableContinuation<T>.resume(value: T) = resumeSafely(this, value)

fun <T> CancellableContinuation<T>.resumeCancellable(value: T) = resumeSafely(this, value)

fun <T> CancellableContinuation<T>.complete(value: T) = resumeSafely(this, value)

@JvmName("resumeSafelyOn")
fun <T> CancellableContinuation<T>.resumeSafely(value: T) = resumeSafely(this, value)
