/*
 * Builds a face driving task for the template from the client and hands it to the shared
 * runAiTask, which follows it as the app's face task and starts it on the first photo.
 */
package com.lanbetec.preload

import androidx.fragment.app.FragmentActivity
import com.cydelor.ai.tencent.TencentFaceDrivenTask
import com.cydelor.base.KeyValueStore
import com.cydelor.base.util.SignKeyDecoder
import com.cydelor.base.view.aiface.AiFaceClientProvider
import databinding.CombineTaskBinding
import java.io.File

/**
 * Tencent face driving (category 104) templates: the template's driving video made with the photo's face.
 */
class ConfigPreloadTask(activity: FragmentActivity, val binding: CombineTaskBinding) : PreloadTaskBase(activity) {
    override fun bindViews() {
        val userId = KeyValueStore.getInstance().currentUserId ?: ""
        val task = AiFaceClientProvider.tencentFaceDrivenClient.createTask(
            templateItem.projectId ?: "", templateItem.modelId ?: "", templateItem.templateId ?: "", true,
            SignKeyDecoder().decode("NrQjyU"), File(context.filesDir, "ai_result").path, false, userId
        )
        // The start lambda only runs when photoPaths is non-empty, because runAiTask fails the
        // preload first, so index 0 always exists here.
        runAiTask(task) { (it as TencentFaceDrivenTask).start(photoPaths[0], true) }
    }
}
