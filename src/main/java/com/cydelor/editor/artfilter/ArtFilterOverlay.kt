/*
 * Overlays the art filter with two choices, watching a video ad or subscribing, and forwards
 * clicks on them to a Listener set by the owner. The ad choice's label depends on the ad
 * controller's reward count and changes only when updateAdLabel is called.
 */
package com.cydelor.editor.artfilter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cydelor.common.ads.reward.AdController as VideoAdController
import com.cydelor.fxeditor.R

/**
 * ArtFilter overlay layout
 */
class ArtFilterOverlay(context: Context) : ConstraintLayout(context), View.OnClickListener {
    private lateinit var videoAdView: View
    private lateinit var subscribeView: View
    var listener: Listener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.edit_artfilter_overlay, this, true)
        videoAdView = findViewById(R.id.tv_video_ad)
        videoAdView.setOnClickListener(this)
        subscribeView = findViewById(R.id.tv_subscribe)
        subscribeView.setOnClickListener(this)
    }

    /**
     * Clicks are dropped when no listener is set.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_video_ad -> listener?.onVideoAdClick()
            R.id.tv_subscribe -> listener?.onSubscribeClick()
        }
    }

    fun updateAdLabel() {
        val tvLabel = videoAdView.findViewById<TextView>(R.id.tv_label)
        val controller = VideoAdController.getInstance()
        // A positive reward count picks the reward unlock text; zero or less picks the free unlock
        // text.
        val reward = if (controller.rewardCount > 0) R.string.subscribe_unlock_reward
                     else R.string.subscribe_unlock_free
        tvLabel.setText(reward)
    }

    interface Listener {
        fun onVideoAdClick()

        fun onSubscribeClick()
    }
}
