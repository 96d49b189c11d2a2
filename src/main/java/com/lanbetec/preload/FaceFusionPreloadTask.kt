package com.lanbetec.preload

import androidx.fragment.app.FragmentActivity
import com.cydelor.base.AppConfigCache
import databinding.CombineTaskBinding

/**
 * AI video (category 1414) templates: the video job waits in the cloud's queue; for free users the
 * screen's timed wait runs too, and the video opens once both are over.
 */
class FaceFusionPreloadTask(activity: FragmentActivity, val binding: CombineTaskBinding) : PreloadTaskBase(activity) {
    override val waitsForCountdown: Boolean
        get() = AppConfigCache.getLoadingWaitTime(0L) > 0 && !AppConfigCache.isVip(false)

    override fun bindViews() = runAigcTask()
}
