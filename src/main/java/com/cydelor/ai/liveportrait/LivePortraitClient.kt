/*
 * Builds live-portrait tasks from init parameters and tracks them in the base client's task map.
 * createTask creates the API service only when none is set and creates the downloader only when
 * auto-download is requested and none exists. It then wires each task to a new LivePortraitServer,
 * to the first registered listener and to a state callback that prunes the map.
 */
package com.cydelor.ai.liveportrait

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceClient
import com.cydelor.ai.base.AiFaceInitParam
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.downloader.Downloader

class LivePortraitClient(
    mContext: Context,
    host: String
) : AiFaceClient(mContext, host) {

    private val context: Context = mContext

    override fun createTask(aiFaceInitParam: AiFaceInitParam): BaseTask {
        val task = LivePortraitTask(context)
        // The service and downloader are created on first need and reused by later tasks.
        if (getService() == null) {
            setService(createService(getHost()))
        }
        if (aiFaceInitParam.isAutoDownload() && getDownloader() == null) {
            setDownloader(Downloader(getConnectTimeout(), getReadTimeout()))
        }
        task.configure(
            aiFaceInitParam.getTemplateId(),
            LivePortraitServer(context, getService()!!),
            aiFaceInitParam.isAutoDownload(),
            getDownloader(),
            aiFaceInitParam.getSaveDir(),
            aiFaceInitParam.getUserId(),
            aiFaceInitParam.getSignKey(),
            aiFaceInitParam.getUserLevel(),
            aiFaceInitParam.getToken(),
            aiFaceInitParam.getModelId(),
            aiFaceInitParam.isNeedFace()
        )

        // Only the first registered listener is given to the task.
        if (getListeners().size > 0) {
            task.taskListener = getListeners().first()
        }

        task.stateCallback = stateChangeListener

        val key = aiFaceInitParam.getTaskKey()
        getTaskMap()[key] = task
        Log.d("LivePortraitClient", "New task $key")
        return task
    }

    private val stateChangeListener = { stateValue: Int, task: LivePortraitTask ->
        if (stateValue >= 7) {
            val key = "${task.templateId}_${task.userId}"
            getTaskMap().remove(key)
            Log.d("LivePortraitClient", "Remove task $key")
        }
    }
}
