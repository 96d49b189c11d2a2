/*
 * Sorts the image items of a photo list into two id sets, with a face and without. Each image is
 * loaded through Glide at a 200 by 200 target and the bitmap is passed to a face detector on
 * ThreadPool tasks. The sets belong to the companion, so every instance shares them, and
 * GalleryDamageDetect reads the face set; get() and save() move both sets to and from StorageSdk
 * as JSON. detectFace splits the requested range among one or more tasks and sets mTaskCnt to that
 * number. The last task to succeed marks isIncludeFace on the list and calls finishCallback, and
 * ids already in either set are skipped.
 */
package com.melnetor.gallery.util

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.executors.threadpool.ThreadPool
import com.cydelor.base.executors.threadpool.ThreadTask
import com.cydelor.base.executors.threadpool.task.BaseTask
import com.cydelor.base.other.GlideOptions
import com.cydelor.base.view.aiface.FaceDetectorFactory
import com.cydelor.common.utils.Logger2
import com.cydelor.storagesdk.StorageSdk
import media.MediaTypeUtil
import json.JsonUtil

class GalleryFaceDetect(val context: Context) {
    private val lock = Byte.MIN_VALUE
    companion object {
        private const val SAVE_KEY_FACE_ID = "sp_key_face_detect_ids"
        private const val SAVE_KEY_NO_FACE_ID = "sp_key_face_undetect_ids"
        private val inCludeFaceListWithinIds = LinkedHashSet<Int>()
        private val noFaceListWithinIds = LinkedHashSet<Int>()
        /**
         * A missing or unparsable stored string leaves that set untouched, while a parsed one
         * replaces its contents.
         */
        fun get() {
            StorageSdk.getInstance().getString(SAVE_KEY_FACE_ID)?.let {
                var ids: LinkedHashSet<Int>? = null
                try {
                    ids = Gson().fromJson(it, object : TypeToken<LinkedHashSet<Int>>() {}.type) as LinkedHashSet<Int>
                } catch (e: Exception) {}
                ids?.let {
                    inCludeFaceListWithinIds.clear()
                    inCludeFaceListWithinIds.addAll(it)
                }
            }
            StorageSdk.getInstance().getString(SAVE_KEY_NO_FACE_ID)?.let {
                var ids: LinkedHashSet<Int>? = null
                try {
                    ids = Gson().fromJson(it, object : TypeToken<LinkedHashSet<Int>>() {}.type) as LinkedHashSet<Int>
                } catch (e: Exception) {}
                ids?.let {
                    noFaceListWithinIds.clear()
                    noFaceListWithinIds.addAll(it)
                }
            }
        }
        fun getInCludeFaceListWithinIds(): LinkedHashSet<Int> {
            return inCludeFaceListWithinIds
        }

        fun getNoFaceListWithinIds(): LinkedHashSet<Int> {
            return noFaceListWithinIds
        }

        /**
         * Empty sets, and serializations that fail or come out empty, are not written, which
         * leaves any earlier stored value under that key.
         */
        fun save() {
            if (inCludeFaceListWithinIds.isNotEmpty()) {
                var value: String? = null
                try {
                    value = JsonUtil.toJson(inCludeFaceListWithinIds)
                } catch (e: Exception) {}
                if (!value.isNullOrEmpty()) {
                    StorageSdk.getInstance().putString(SAVE_KEY_FACE_ID, value)
                }
            }

            if (noFaceListWithinIds.isNotEmpty()) {
                var value: String? = null
                try {
                    value = JsonUtil.toJson(noFaceListWithinIds)
                } catch (e: Exception) {}
                if (!value.isNullOrEmpty()) {
                    StorageSdk.getInstance().putString(SAVE_KEY_NO_FACE_ID, value)
                }
            }
        }
    }

    private val mActiveTaskList = ArrayList<ThreadTask<Boolean>>()
    /**
     * Set by detectFace to the number of tasks before any task is submitted.
     */
    @Volatile
    private var mTaskCnt = 1

    fun cancelTasks() {
        ThreadPool.cancel(mActiveTaskList.toList())
        mActiveTaskList.clear()
    }

    /**
     * Items whose name contains "camera" are fitted whole with centerInside; all others are
     * cropped to fill the target with centerCrop.
     */
    private fun  applyGlideRequestOption(loadOption : GlideOptions, mediaInfo: PhotoInfo) {
        if (mediaInfo.mName?.contains("camera") == true) {
            loadOption.centerInside()
        } else {
            loadOption.centerCrop()
        }
    }

    private fun singleTask(
        nFrom: Int,
        nCount: Int,
        photoInfoList: List<PhotoInfo>,
        finishCallback: () -> Unit,
        failedCallback: () -> Unit
    ) {
        val single = object : BaseTask<Boolean>("faceDetect") {
            override fun run(): Boolean {
                // Each task makes its own detector and destroys it after its loop.
                val fd = FaceDetectorFactory.create(context)
                for (i in nFrom until nFrom + nCount) {
                    if (i >= photoInfoList.size) break
                    val item = photoInfoList[i]
                    if (MediaTypeUtil.isImage(item.type)) {
                        if (inCludeFaceListWithinIds.contains(item._id)
                                || noFaceListWithinIds.contains(item._id)) continue
                        var resource: Bitmap? = null
                        var target: FutureTarget<Bitmap>? = null
                        try {
                            val request = Glide.with(context).asBitmap().load(item.path)
                            val options = GlideOptions().apply { applyGlideRequestOption(this, item) }
                            // submit followed by get blocks this worker thread until Glide has
                            // decoded the image for the 200 by 200 target.
                            target = request.apply(options).submit(200, 200)
                            resource = target.get()
                        } catch (e: Exception) {
                        }

                        // A load that threw leaves resource null, so the id goes into neither set
                        // and is tried again on a later run.
                        if (resource != null) {
                            val hasFace = fd.detect(resource) > 0
                            // Writes to both sets are guarded by the face set's monitor, since
                            // several tasks can add ids at the same time.
                            synchronized(inCludeFaceListWithinIds) {
                                if (hasFace) {
                                    inCludeFaceListWithinIds.add(item._id)
                                } else {
                                    noFaceListWithinIds.add(item._id)
                                }
                            }
                        }
                        // Clearing the target hands the bitmap back to Glide once detection is
                        // done.
                        target?.let { Glide.with(context).clear(it) }
                    }
                }
                fd.destroy()
                return true
            }

            override fun onSuccess(result: Boolean) {
                mTaskCnt--
                if (mTaskCnt == 0) {
                    Logger2.log("faceDetect", "detect End nFrom:[$nFrom, $nCount, " +
                            "taskCnt:$mTaskCnt, ${getNoFaceListWithinIds().size}")
                    // Runs over the whole list, not only this task's range, so items handled by
                    // any task or by an earlier run get the flag.
                    photoInfoList.forEach {
                        if (it.isIncludeFace) return@forEach
                        if (MediaTypeUtil.isImage(it.type)) {
                            if (inCludeFaceListWithinIds.contains(it._id)) {
                                it.isIncludeFace = true
                            }
                        }
                    }
                    Logger2.end("faceDetect")
                    finishCallback.invoke()
                }
            }

            // A failed task does not lower mTaskCnt, so the count can no longer reach 0 through
            // onSuccess alone, and failedCallback fires once for each failed task.
            override fun onFailed(error: Error?) {
                Logger2.log("faceDetect", "detect onFailed ${error?.toString()}")
                failedCallback.invoke()
            }
        }
        mActiveTaskList.add(single)
        ThreadPool.submit(single)
    }

    fun detectFace(photoInfoList: List<PhotoInfo>,
                   nFrom: Int,
                   nCount: Int,
                   finishCallback: () -> Unit,
                   failedCallback: () -> Unit ) {
        Logger2.start("faceDetect")
        Logger2.log("faceDetect", "from:[$nFrom, $nCount")
        // With 8 CPUs, nCount 21 gives nT 2, so nThread is max(1, 8*21/50) = 3. Any count of 26 or
        // more gives nT of 1 or 0, so nThread is all 8 CPUs.
        if (nCount > 20) {
            val nCpu = Runtime.getRuntime().availableProcessors()
            val nT = 50 / nCount
            val nThread = if (nT > 1) {  // 按50张图一张后台使用一个cpu/50<1的情况算一个
                1.coerceAtLeast((nCpu * nCount) / 50) // 按比例计算需要cpu的数量
            } else { nCpu }

            mTaskCnt = nThread
            // Integer division: 30 items on 8 tasks gives nUnit 3, so tasks 0 to 6 take 3 each and
            // the last starts at nFrom+21 and takes the remaining 9. If nThread exceeds nCount,
            // nUnit is 0 and the last task takes the whole range.
            val nUnit = nCount / nThread

            for (i in 0 until nThread) {
                val startCount = nFrom + nUnit * i
                val count = if (i != nThread -1) {
                    nUnit
                } else {
                    nFrom + nCount - startCount
                }
                Logger2.log("faceDetect", "nFrom:[$startCount, $count")
                singleTask(startCount, count, photoInfoList,
                    finishCallback, failedCallback)
            }
        } else {
            // Twenty or fewer items run on a single task.
            mTaskCnt = 1
            singleTask(nFrom, nCount, photoInfoList,
                finishCallback, failedCallback)
        }
    }

    fun release() {
    }
}
