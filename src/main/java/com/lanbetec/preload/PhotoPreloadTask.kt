package com.lanbetec.preload

import androidx.fragment.app.FragmentActivity
import databinding.CombineTaskBinding

/**
 * AI photo (category 111) templates: the AI photo generation on the photos.
 */
class PhotoPreloadTask(activity: FragmentActivity, val binding: CombineTaskBinding) : PreloadTaskBase(activity) {
    override fun bindViews() = runAigcTask()
}
