package com.cydelor.base.executors.threadpool

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Future

/**
 * Background work with a [tag]: [run] on a pool thread, then [onSuccess] with its result or
 * [onFailed] with what it threw, on the main thread. A cancelled task calls back neither.
 */
abstract class ThreadTask<T>(val tag: String) {
    @Volatile
    var isCancelled = false
        private set
    internal var future: Future<*>? = null

    abstract fun run(): T

    open fun onSuccess(result: T) {}

    open fun onFailed(error: Error?) {}

    fun cancel() {
        isCancelled = true
        future?.cancel(false)
    }

    internal fun execute() {
        if (isCancelled) return
        val outcome: Any? = try {
            Result.success(run())
        } catch (t: Throwable) {
            Result.failure<T>(t)
        }
        mainHandler.post {
            if (isCancelled) return@post
            @Suppress("UNCHECKED_CAST")
            val result = outcome as Result<T>
            result.fold({ onSuccess(it) }, { onFailed(it as? Error ?: Error(it)) })
        }
    }

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
