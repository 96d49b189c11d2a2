/*
 * Builds and registers AI photo tasks. createTask lazily creates the shared service and, for
 * auto-download requests, a shared downloader. It then configures an AiPhotoTaskV2 with a server
 * wrapper, the template, a loraId taken from the extras (which must be a String or absent), and
 * save and user settings. The task is stored in the task map under the param's task ID, and it
 * gets a listener that drops it once it reaches a final state.
 */
package com.cydelor.ai.photov2

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceInitParam
import com.cydelor.ai.base.BaseAiClient
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.downloader.Downloader

class AiPhotoClientV2(mContext: Context, host: String) : BaseAiClient(mContext, host) {

    override fun createTask(aiFaceInitParam: AiFaceInitParam): BaseTask {
        val task  = AiPhotoTaskV2(this.context)

        // The service is created on first use and reused by every later task of this client.
        if (getService() == null) {
            setService(this.createService(this.getHost()))
        }

        // A downloader is built only for an auto-download task and is then kept. A task without
        // auto-download still receives whatever getDownloader() returns, which may be one built
        // earlier or null.
        if (aiFaceInitParam.getAutoDownload() && getDownloader() == null) {
            setDownloader(Downloader(this.getConnectTimeout(), this.getReadTimeout()))
        }

        task.configure(
            aiFaceInitParam.getTemplateId(),
            AiPhotoServer(this.context, getService()!!),
            aiFaceInitParam.getExtra()["loraId"] as String?,
            aiFaceInitParam.getAutoDownload(),
            getDownloader(),
            aiFaceInitParam.getSaveDir(),
            aiFaceInitParam.getUserId(),
            aiFaceInitParam.getSignKey(),
            aiFaceInitParam.getUserLevel(),
            aiFaceInitParam.getToken()
        )

        if (getExtraParams().size > 0) {
            task.params = getExtraParams()
        }
        task.progressListener = stateChangeListener
        val taskID = aiFaceInitParam.getTaskId()
        getTaskMap()[taskID] = task
        Log.d("AiPhotoClient", "New task $taskID")
        return task
    }

    // States from 7 on are final; the task is then removed from the task map
    private val stateChangeListener: Function2<Int, AiPhotoTaskV2, Unit> =
        { state, task ->
            if (state >= 7) {
                Log.d("AiPhotoClient", "Remove task ${task.templateId}_${task.taskUid}")
                // Removal goes by value because the listener receives only the task, not the ID it
                // was stored under.
                getTaskMap().values.remove(task)
            }
        }

    private val context: Context = mContext
}
