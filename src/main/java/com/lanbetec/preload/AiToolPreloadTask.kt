package com.lanbetec.preload

import androidx.fragment.app.FragmentActivity
import com.cydelor.ai.photov2.AiPhotoClientV2
import com.cydelor.ai.resolution.SuperResolutionTask
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.base.KeyValueStore
import com.cydelor.base.net.LocalHostConfig
import com.cydelor.base.util.SignKeyDecoder
import databinding.CombineTaskBinding
import java.io.File

/**
 * AI tool templates and video effect templates (110, 1800): enhance runs the super resolution job;
 * the other tools (expand with its ratio, erase on the photo and its mask, face fusion) and the video effects
 * run the template's AI generation on the photo (the AI photo effects, 1800, the AI photo job).
 */
class AiToolPreloadTask(activity: FragmentActivity, val binding: CombineTaskBinding) : PreloadTaskBase(activity) {
    override fun bindViews() {
        val intent = activity.intent
        when (intent.getStringExtra("face_fusion_from")) {
            "tool_enhance" -> enhance()
            "tool_erase" -> runAigcTask(images = photoPaths + listOfNotNull(intent.getStringExtra("mask_path")))
            "tool_expand" -> runAigcTask(mapOf("toolParams" to (intent.getStringExtra("tool_params") ?: "")))
            else -> if (templateItem.category == 1800) runAigcTask(client = AiPhotoClientV2(context, ServerRequestManager.cpiHost)) else runAigcTask()
        }
    }

    private fun enhance() {
        val photo = photoPaths.firstOrNull() ?: return onPreloadFailed(null)
        val saveDir = File(context.filesDir, "ai_result").apply { mkdirs() }
        SuperResolutionTask(
            saveDir.path, LocalHostConfig.host, context,
            KeyValueStore.getInstance().currentUserId ?: "", SignKeyDecoder().decode("NrQjyU")
        ).apply {
            onSuccessCallback = { onResult(openFusionPreview(it)) }
            onFailCallback = { onPreloadFailed(null) }
            startProcess(context, photo)
        }
    }
}
