package com.cydelor.edit.videocrop

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.SeekBar

/**
 * The clip's place in the video: dragging picks the clip's start (ms, from 0 to the video's length
 * less the clip's), letting go plays the clip from there; the preview's position shows as the
 * secondary progress.
 */
class VideoTimeLineLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), VideoStatusListener {

    private var stateListener: VideoClipStateListener? = null
    private var rangeListener: VideoClipRangeListener? = null
    private var playListener: VideoClipPlayListener? = null
    val seekBar = SeekBar(context)

    init {
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // the track in white (the theme's is dark), so that it shows on the crop screen's black
        seekBar.progressBackgroundTintList = ColorStateList.valueOf(Color.WHITE)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) rangeListener?.onClipRangeChanged(progress.toLong())
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {
                stateListener?.onClipStateChanged(true)
            }

            override fun onStopTrackingTouch(bar: SeekBar?) {
                stateListener?.onClipStateChanged(false)
                playListener?.onClipPlay(seekBar.progress.toLong())
            }
        })
    }

    fun setVideoClipStateListener(listener: VideoClipStateListener?) { stateListener = listener }
    fun setVideoClipRangeListener(listener: VideoClipRangeListener?) { rangeListener = listener }
    fun setVideoClipPlayListener(listener: VideoClipPlayListener?) { playListener = listener }

    fun bind(container: VideoContainer, clipStart: Long, clipDuration: Long) {
        seekBar.max = (container.duration() - clipDuration).coerceAtLeast(0L).toInt()
        seekBar.progress = clipStart.toInt()
    }

    override fun onVideoProgress(positionMs: Long) {
        seekBar.secondaryProgress = positionMs.toInt()
    }

    fun release() {
        stateListener = null
        rangeListener = null
        playListener = null
    }
}
