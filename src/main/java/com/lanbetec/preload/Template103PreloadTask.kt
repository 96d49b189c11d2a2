package com.lanbetec.preload

import androidx.fragment.app.FragmentActivity
import com.cydelor.ai.facefusion.FaceFusionTask
import com.cydelor.base.view.aiface.AiFaceClientProvider
import com.cydelor.base.util.SignKeyDecoder
import databinding.CombineTaskBinding
import java.io.File

/** Face fusion (categories 103, 105 with several faces) templates: the template's fusion model on the photos. */
class Template103PreloadTask(activity: FragmentActivity, val binding: CombineTaskBinding) : PreloadTaskBase(activity) {
    override fun bindViews() {
        // the program's face fusion client cuts the faces out of the photos before they are uploaded
        val task = AiFaceClientProvider.faceFusionV2Client.createTask(
            templateItem.projectId ?: "", templateItem.modelId ?: "", templateItem.templateId,
            SignKeyDecoder().decode("NrQjyU"), true, File(context.filesDir, "ai_result").path, 0
        )
        runAiTask(task) { (it as FaceFusionTask).start(photoPaths) }
    }
}
