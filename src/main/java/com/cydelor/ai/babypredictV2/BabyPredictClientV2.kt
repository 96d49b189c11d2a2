/*
 * Builds BabyPredictTaskV2 instances on demand and registers each one in the client's task map
 * under the caller's task id. The client's API and downloader are created lazily by the first task
 * that needs them and then shared by later tasks. Each task is wired to its own
 * BabyPredictServerV2 and to the shared state-change listener, which removes the task from that
 * same map.
 */
package com.cydelor.ai.babypredictV2

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceClient
import com.cydelor.ai.base.AiFaceInitParam
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.downloader.Downloader

/**
 * BabyPredict Client
 */
class BabyPredictClientV2(private val mContext: Context, host: String) : AiFaceClient(mContext, host) {

    /**
     * States of 7 and above remove the task from the client's task map; lower states are ignored.
     */
    private val mStateChangeListener =
        { state: Int, task: BabyPredictTaskV2 ->
            // 状态值不小于 7 时打印移除日志
            if (state >= 7) {
                Log.d("BabyPredictClientV2", "Remove task ${task.taskId}_${task.userId}")
                // Removal goes by value, because the listener only has the task and not the map
                // key it was stored under.
                getTasks().values.remove(task)
            }
        }

    override fun createTask(aiFaceInitParam: AiFaceInitParam): BaseTask {
        // 创建任务
        val task = BabyPredictTaskV2(mContext)
        // The API is created once from the host and reused afterwards; the server built below
        // dereferences it with !!, so this check has to come first.
        if (getApi() == null) {
            setApi(createApi(getHost()))
        }

        // 设置下载器
        if (getDownloader() == null) {
            setDownloader(Downloader(getDownloadTimeout(), getRetryTimes()))
        }

        // Each task gets its own server wrapper, but all the wrappers share the client's single
        // API instance.
        val server = BabyPredictServerV2(mContext, getApi()!!)

        task.setup(
            server,
            aiFaceInitParam.userId,
            aiFaceInitParam.signKey,
            aiFaceInitParam.imageUrls,
            aiFaceInitParam.token,
            aiFaceInitParam.gender,
            true,
            getDownloader(),
            aiFaceInitParam.skinType,
            aiFaceInitParam.level,
            aiFaceInitParam.tag,
            aiFaceInitParam.extra
        )

        // Client-level image URLs are applied after setup only when non-empty; an empty list skips
        // this call, so the setup value from the init param stays in place.
        if (getImageUrls().isNotEmpty()) {
            task.setImageUrls(getImageUrls())
        }

        // 设置状态改变回调
        task.setStateChangeListener(mStateChangeListener)

        val taskId = aiFaceInitParam.taskId
        // Indexed assignment on the map replaces any earlier task stored under the same task id.
        getTasks()[taskId] = task
        Log.d("BabyPredictClientV2", "New task $taskId")
        return task
    }
}
