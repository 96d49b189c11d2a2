package com.lanbetec.preload

import androidx.fragment.app.FragmentActivity
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.image2video.Image2VideoServer
import com.cydelor.ai.image2video.Image2VideoTask
import com.cydelor.ai.image2video.P2Type
import com.cydelor.base.AppConfigCache
import com.cydelor.base.KeyValueStore
import com.cydelor.base.util.SignKeyDecoder
import com.cydelor.base.view.aiface.AiFaceClientProvider
import databinding.CombineTaskBinding
import java.io.File

/**
 * AI video (category 1414) templates: the hug video of the one or two photos waits in the cloud's
 * queue; for free users the screen's timed wait runs too, and the video opens once both are over.
 */
class FaceFusionPreloadTask(activity: FragmentActivity, val binding: CombineTaskBinding) : PreloadTaskBase(activity) {
    override val waitsForCountdown: Boolean
        get() = AppConfigCache.getLoadingWaitTime(0L) > 0 && !AppConfigCache.isVip(false)

    override fun bindViews() {
        val client = AiFaceClientProvider.cpiFaceFusionClient
        val userId = KeyValueStore.getInstance().currentUserId ?: ""
        val task = Image2VideoTask(context)
        task.init(
            templateItem.templateId ?: templateItem.resId.toString(),
            Image2VideoServer(context, client.createService(client.getHost())), true,
            Downloader(60_000L, 300_000L), File(context.filesDir, "ai_result").path, userId,
            SignKeyDecoder().decode("NrQjyU"), 0, userId, P2Type.AiHug, false, 1000L, 0, 3000L
        )
        runAiTask(task) {
            it.start(AiFaceRequestParam().apply {
                p2Type = P2Type.AiHug
                effectType = templateItem.templateId?.toIntOrNull() ?: 0
                imagePaths = photoPaths
            })
        }
    }
}
