package com.cydelor.ai.swapface

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceClient
import com.cydelor.ai.base.AiFaceInitParam
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.downloader.Downloader

class SwapFaceClient(mContext: Context, host: String) : AiFaceClient(mContext, host) {

    private val context = mContext

    /**
     * States 7 and above remove the task from the tasks map.
     */
    private val stateChangeListener: (state: Int, task: SwapFaceTask) -> Unit = { state, task ->
        if (state >= 7) {
            Log.d("AIGCClient", "Remove task ${task.templateId}_${task.taskUid}")
            getTaskMap().values.remove(task)
        }
    }

    override fun createTask(aiFaceInitParam: AiFaceInitParam): BaseTask {
        val task = SwapFaceTask(context)

        // Init service
        if (getService() == null) {
            // The service is created once, on the first task, and reused by every later task.
            setService(createService(getHost()))
        }

        // Init Downloader
        if (aiFaceInitParam.autoDownload && getDownloader() == null) {
            // A downloader is built only when a task needs downloads; other tasks get whatever
            // exists, which may be null.
            setDownloader(Downloader(getConnectTimeout(), getReadTimeout()))
        }

        // getService() was set just above if it was missing, so the !! holds here.
        task.init(
            SwapFaceServer(context, getService()!!),
            aiFaceInitParam.imageUrls,
            aiFaceInitParam.autoDownload,
            getDownloader(),
            aiFaceInitParam.saveDir,

            aiFaceInitParam.userId,
            aiFaceInitParam.signKey,
            aiFaceInitParam.userLevel
        )

        // Add Extra params to task.
        // You can add extra parameters to task if you need.
        if (getExtraParams().size > 0) task.params = getExtraParams()

        // Add event listener.
        // You can monitor the changes of status of all task if you need.
        task.callback = stateChangeListener

        // Put task to tasks map
        val taskNo: String = aiFaceInitParam.taskKey
        // Reusing a taskKey replaces the earlier task in the map.
        getTaskMap()[taskNo] = task

        Log.d("AIGCClient", "New task $taskNo")
        return task
    }

}
