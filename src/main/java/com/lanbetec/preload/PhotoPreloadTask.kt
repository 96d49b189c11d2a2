package com.lanbetec.preload

import androidx.fragment.app.FragmentActivity
import com.cydelor.ai.liveportrait.LivePortraitClient
import com.cydelor.base.net.ServerRequestManager
import databinding.CombineTaskBinding

/**
 * Live portrait (category 111) templates: the live portrait video of the photo.
 */
class PhotoPreloadTask(activity: FragmentActivity, val binding: CombineTaskBinding) : PreloadTaskBase(activity) {
    override fun bindViews() = runAigcTask(client = LivePortraitClient(context, ServerRequestManager.cpiHost))
}
