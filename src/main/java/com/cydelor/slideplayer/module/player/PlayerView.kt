package com.cydelor.slideplayer.module.player

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.calnonex.component.base.component.player.IPlayerView
import slideview.SlidePreviewView

/**
 * The container of a template preview: its first child is the engine's preview view, and the
 * player adds the AE text views over it.
 */
class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), IPlayerView {
    init {
        addView(SlidePreviewView(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
