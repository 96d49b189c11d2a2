package com.lanbetec.preload

import androidx.fragment.app.FragmentActivity
import databinding.CombineTaskBinding

/**
 * Category 112 templates: the template's AI generation on the photos.
 */
class Template112PreloadTask(activity: FragmentActivity, val binding: CombineTaskBinding) : PreloadTaskBase(activity) {
    override fun bindViews() = runAigcTask()
}
