package com.lanbetec.preload

import androidx.fragment.app.FragmentActivity
import databinding.CombineTaskBinding

/**
 * Banner (face driving, category 106) templates: the driving job on the photo; a result saved earlier
 * (reopened from the pending-result dialog) opens at once.
 */
class BannerPreloadTask(activity: FragmentActivity, val binding: CombineTaskBinding) : PreloadTaskBase(activity) {
    override fun bindViews() {
        val saved = activity.intent.getStringExtra("face_driven_save_path")
        if (!saved.isNullOrEmpty()) onResult(openFusionPreview(saved)) else runAigcTask()
    }
}
