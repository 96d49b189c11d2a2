package com.lanbetec.preload

import androidx.fragment.app.FragmentActivity
import com.cydelor.ai.facedriven.EncodeListener
import com.cydelor.ai.facedriven.FaceDrivenTask
import com.cydelor.base.view.aiface.AiFaceClientProvider
import com.cydelor.base.view.aiface.AiFaceState
import databinding.CombineTaskBinding
import java.io.File

/**
 * Banner (face driving, category 106) templates: the driving job on the photo, whose driven pieces are
 * then blended with the photo's face into the video; reopened from the pending-result dialog with
 * the job done ("face_driven_save_path"), the blend runs at once.
 */
class BannerPreloadTask(activity: FragmentActivity, val binding: CombineTaskBinding) : PreloadTaskBase(activity) {
    override fun bindViews() {
        val saved = activity.intent.getStringExtra("face_driven_save_path")
        if (!saved.isNullOrEmpty()) {
            AiFaceState.onShare(saved)
            return onTaskResult(saved)
        }
        val task = AiFaceClientProvider.faceDrivenClient.createTask(
            templateItem.projectId ?: "", templateItem.modelId ?: "", templateItem.templateId ?: "", true,
            File(context.filesDir, "ai_result").path
        )
        runAiTask(task) { (it as FaceDrivenTask).startFaceDriven(photoPaths[0], true) }
    }

    /** The driven pieces of the face task are in: they are blended with the photo into the video. */
    override fun onTaskResult(path: String?) {
        (AiFaceState.currentTask as? FaceDrivenTask)?.startEncode(object : EncodeListener {
            override fun onSuccess(path: String) = activity.runOnUiThread { onResult(openFusionPreview(path)) }
            override fun onError(code: Int, msg: String) = activity.runOnUiThread { onPreloadFailed(msg) }
            override fun onProgressUpdate(progress: Float, current: Int, total: Int) {}
        }, photoPaths.firstOrNull(), null) ?: onPreloadFailed(null)
    }
}
