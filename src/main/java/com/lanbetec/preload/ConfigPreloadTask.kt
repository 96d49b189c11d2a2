package com.lanbetec.preload

import androidx.fragment.app.FragmentActivity
import databinding.CombineTaskBinding

/**
 * Config (category 104) templates: the AI generation with the template's configured parameters.
 */
class ConfigPreloadTask(activity: FragmentActivity, val binding: CombineTaskBinding) : PreloadTaskBase(activity) {
    override fun bindViews() = runAigcTask()
}
