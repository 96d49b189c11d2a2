/*
 * Batch-download listener that gets a message with each progress value, then a nullable list of
 * per-resource states.
 */
package com.calnonex.component.base.component.res

interface IMultiDownloadCallback {
    fun onStart()
    fun onFinish(resources: List<ResourceState>?)
    fun onProgress(msg: String, progress: Int)
}
