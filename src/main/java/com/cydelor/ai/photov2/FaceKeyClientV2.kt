/*
 * Builds face-key tasks. createTask lazily creates the shared service and configures a
 * FaceKeyTaskV2 with a server wrapper, the template, params and user credentials. It then applies
 * any client-wide extra params, attaches the removal listener and stores the task in the task map
 * under the param's task ID.
 */
package com.cydelor.ai.photov2

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceInitParam
import com.cydelor.ai.base.BaseAiClient
import com.cydelor.ai.base.BaseTask

class FaceKeyClientV2(mContext: Context, host: String) : BaseAiClient(mContext, host) {

    override fun createTask(aiFaceInitParam: AiFaceInitParam): BaseTask {
        val task  = FaceKeyTaskV2(this.context)

        if (getService() == null) {
            setService(this.createService(this.getHost()))
        }

        // 配置任务参数
        task.configure(
            AiPhotoServer(this.context, getService()!!),
            aiFaceInitParam.getTemplateId(),
            aiFaceInitParam.getParams(),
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
        // Logs under the AiPhotoClient tag, so this client's lines mix with the photo client's in
        // log output.
        Log.d("AiPhotoClient", "New task $taskID")
        return task
    }

    // States from 7 on are final; the task is then removed from the task map
    private val stateChangeListener: Function2<Int, FaceKeyTaskV2, Unit> =
        { state, task ->
            if (state >= 7) {
                Log.d("AiPhotoClient", "Remove task ${task.templateId}_${task.taskUid}")
                // Removal is by value because the listener receives only the task, not the ID it
                // was stored under.
                getTaskMap().values.remove(task)
            }
        }

    private val context: Context = mContext
}
