/*
 * Keeps one process-wide, thread-safe map from a string key to a Retrofit call, so calls can be
 * registered and removed from any thread.
 */
package com.calnonex.res.component.rq

import retrofit2.Call
import java.util.concurrent.ConcurrentHashMap

/** The resource downloads under way, by key, while their calls run. */
class RequestQueueManager private constructor() {
    private val requests = ConcurrentHashMap<String, Call<*>>()

    /**
     * A second add under the same key replaces the stored call without cancelling the earlier one.
     */
    fun addRequest(key: String, call: Call<*>) {
        requests[key] = call
    }

    fun removeRequest(key: String) {
        requests.remove(key)
    }

    companion object {
        private val instance = RequestQueueManager()

        @JvmStatic
        fun getInstance(): RequestQueueManager? = instance
    }
}
