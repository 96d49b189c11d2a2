/*
 * Sorts the image items of a photo list into two id sets, readable and damaged, on a background
 * ThreadPool task and reports the outcome through callbacks. The sets sit in the companion object,
 * so every instance shares them; get() loads them from StorageSdk as JSON and save() writes them
 * back. An id already in either set is never checked again. An id that GalleryFaceDetect has put
 * in its face set is taken as readable without calling BitmapSaver.
 */
package com.melnetor.gallery.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.executors.threadpool.ThreadPool
import com.cydelor.base.executors.threadpool.ThreadTask
import com.cydelor.base.executors.threadpool.task.BaseTask
import com.cydelor.common.utils.BitmapSaver
import com.cydelor.common.utils.Logger2
import com.cydelor.storagesdk.StorageSdk
import media.MediaTypeUtil
import json.JsonUtil

class GalleryDamageDetect(val context: Context) {
    private val lock = Byte.MIN_VALUE
    companion object {
        private const val SAVE_KEY_VALID_ID = "sp_key_valid_detect_ids"
        private const val SAVE_KEY_INVALID_ID = "sp_key_invalid_detect_ids"
        /**
         * Insertion order is kept and duplicates are dropped, so adding a known id again changes
         * nothing.
         */
        private val validListWithinIds = LinkedHashSet<Int>()
        private val invalidListWithinIds = LinkedHashSet<Int>()

        fun contains(id: Int): Boolean {
            return invalidListWithinIds.contains(id)
        }

        /**
         * A key with no stored string, or a string Gson can't parse, leaves that set as it was. A
         * parsed value replaces the set's contents rather than merging into them.
         */
        fun get() {
            StorageSdk.getInstance().getString(SAVE_KEY_VALID_ID)?.let {
                var ids: LinkedHashSet<Int>? = null
                try {
                    ids = Gson().fromJson(it, object : TypeToken<LinkedHashSet<Int>>() {}.type) as LinkedHashSet<Int>
                } catch (e: Exception) {}
                ids?.let {
                    validListWithinIds.clear()
                    validListWithinIds.addAll(it)
                }
            }
            StorageSdk.getInstance().getString(SAVE_KEY_INVALID_ID)?.let {
                var ids: LinkedHashSet<Int>? = null
                try {
                    ids = Gson().fromJson(it, object : TypeToken<LinkedHashSet<Int>>() {}.type) as LinkedHashSet<Int>
                } catch (e: Exception) {}
                ids?.let {
                    invalidListWithinIds.clear()
                    invalidListWithinIds.addAll(it)
                }
            }
        }
        fun getInvalidListWithinIds(): LinkedHashSet<Int> {
            return invalidListWithinIds
        }

        fun getValidListWithinIds(): LinkedHashSet<Int> {
            return validListWithinIds
        }

        /**
         * An empty set is not written, so a value stored earlier stays under its key and comes
         * back on the next get(). A serialization error or an empty JSON string also skips the
         * write.
         */
        fun save() {
            if (validListWithinIds.isNotEmpty()) {
                var value: String? = null
                try {
                    value = JsonUtil.toJson(validListWithinIds)
                } catch (e: Exception) {}
                if (!value.isNullOrEmpty()) {
                    StorageSdk.getInstance().putString(SAVE_KEY_VALID_ID, value)
                }
            }

            if (invalidListWithinIds.isNotEmpty()) {
                var value: String? = null
                try {
                    value = JsonUtil.toJson(invalidListWithinIds)
                } catch (e: Exception) {}
                if (!value.isNullOrEmpty()) {
                    StorageSdk.getInstance().putString(SAVE_KEY_INVALID_ID, value)
                }
            }
        }
    }

    /**
     * Every submitted task is added here and stays until cancelTasks clears the list.
     */
    private val mActiveTaskList = ArrayList<ThreadTask<Boolean>>()

    /**
     * Each onSuccess lowers this count, and the task that brings it to 0 fires finishCallback.
     */
    @Volatile
    internal var mTaskCnt = 1

    fun cancelTasks() {
        // A copy is passed so the list can be cleared straight after.
        ThreadPool.cancel(mActiveTaskList.toList())
        mActiveTaskList.clear()
    }

    private fun singleTask(
        nFrom: Int,
        nCount: Int,
        photoInfoList: List<PhotoInfo>,
        finishCallback: () -> Unit,
        failedCallback: () -> Unit
    ) {
        val single = object : BaseTask<Boolean>("damageDetect") {
            override fun run(): Boolean {
                for (i in nFrom until nFrom + nCount) {
                    // Indexes past the end stop the loop, so a count that runs beyond the list is
                    // cut at photoInfoList.size.
                    if (i >= photoInfoList.size) break
                    val item = photoInfoList[i]
                    if (MediaTypeUtil.isImage(item.type)) {
                        if (validListWithinIds.contains(item._id)
                            || invalidListWithinIds.contains(item._id)
                        ) {
                            continue
                        }
                        // An image that a face was found in counts as readable, so its file is not
                        // checked again here.
                        if (GalleryFaceDetect.getInCludeFaceListWithinIds().contains(item._id)) {
                            validListWithinIds.add(item._id)
                            continue
                        }
                        if (BitmapSaver.isDamaged(item.path)) {
                            invalidListWithinIds.add(item._id)
                        } else {
                            validListWithinIds.add(item._id)
                        }
                    }
                }
                return true
            }

            override fun onSuccess(result: Boolean) {
                mTaskCnt--
                if (mTaskCnt == 0) {
                    Logger2.log("damageDetect", "detect End nFrom:[$nFrom, $nCount, " +
                            "taskCnt:$mTaskCnt, ${getInvalidListWithinIds().size}")
                    Logger2.end("damageDetect")
                    finishCallback.invoke()
                }
            }

            // A failed task does not lower mTaskCnt, and failedCallback fires once for each
            // failure.
            override fun onFailed(error: Error?) {
                Logger2.log("damageDetect", "detect onFailed ${error?.toString()}")
                failedCallback.invoke()
            }
        }
        mActiveTaskList.add(single)
        ThreadPool.submit(single)
    }

    fun detectDamage(photoInfoList: List<PhotoInfo>,
                     finishCallback: () -> Unit,
                     failedCallback: () -> Unit ) {
        Logger2.start("damageDetect")
        val nFrom = 0
        val nCount = photoInfoList.size
        // Reset to 1 because exactly one task is submitted below, so a count left from an earlier
        // run can't change when finishCallback fires.
        mTaskCnt = 1
        singleTask(nFrom, nFrom + nCount, photoInfoList,
            finishCallback, failedCallback)

    }

    fun release() {
    }
}
