package com.lanbetec.preload

import androidx.fragment.app.FragmentActivity
import databinding.CombineTaskBinding

/**
 * Action (category 130) templates: the pose/action generation on the photo.
 */
class ActionPreloadTask(activity: FragmentActivity, val binding: CombineTaskBinding) : PreloadTaskBase(activity) {
    override fun bindViews() = runAigcTask()
}
