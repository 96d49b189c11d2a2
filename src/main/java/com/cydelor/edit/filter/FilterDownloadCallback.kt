/*
 * Finishes a filter download started by FilterAdapter.downloadFilter. It clears the item's
 * download flag and checks whether the adapter's downloadingId still equals the item's resId. If
 * so, it loads the filter locally, reports it to the listener and marks it selected, posting the
 * listener and refresh calls through the adapter's handler.
 */
package com.cydelor.edit.filter

import com.cydelor.mediabridgelib.bean.Filter
import download.FileWriteCallback

class FilterDownloadCallback(
    private val filterItem: FilterItem,
    private val adapter: FilterAdapter
) : FileWriteCallback {

    override fun onStart() {
    }

    override fun onProgress(localPath: String?, progress: Int) {
    }

    override fun onFinish(localPath: String?) {
        // Cleared before the check, so the progress bar hides even when the result is discarded.
        filterItem.isSelected = false

        // 用户在本次下载未结束时点击了其它滤镜，则不应用该滤镜
        if (adapter.downloadingId == filterItem.resId) {
            val filter: Filter? =
                FilterManager.getInstance().loadLocalFilter(adapter.context, filterItem.resId)
            if (filter != null) {
                filterItem.filter = filter
                val listener = adapter.listener
                if (listener != null) {
                    adapter.handler.post { listener.onFilterSelected(filter, filterItem.internalName, filterItem.intensity) }
                }
            }
        }
        // Selection uses the same downloadingId check and is set even when the local load returned
        // null.
        if (adapter.downloadingId == filterItem.resId) adapter.selectedId = filterItem.resId

        // Posted so that notifyDataSetChanged runs on the handler's thread.
        adapter.handler.post(object : Runnable {
            override fun run() {
                adapter.notifyDataSetChanged()
            }
        })
    }

    override fun onFailure(error: String?) {
        // Only clears the flag; the adapter is not refreshed here.
        filterItem.isSelected = false
    }
}
