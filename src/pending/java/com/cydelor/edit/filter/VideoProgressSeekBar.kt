/*
 * Draws the current progress value as text over a bubble bitmap that follows the thumb, and fades
 * it out shortly after each change. The class registers itself as the base SeekBar's listener and
 * forwards every callback to the listener set from outside, so touch start and stop can reset or
 * restart the fade. Progress changes, touch stops and becoming visible all lead to startFadeOut,
 * which restores full alpha and starts a delayed animator that lowers textAlpha for onDraw. With
 * drawTextForever set, the fade logic is skipped. A fade requested while detached waits in
 * pendingAction until attach.
 */
package com.cydelor.edit.filter

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import com.cydelor.common.utils.DensityUtils
import com.cydelor.edit.ColorRes
import com.cydelor.edit.DrawableRes
import java.text.DecimalFormat

@SuppressLint("AppCompatCustomView")
class VideoProgressSeekBar : SeekBar, OnSeekBarChangeListener {
    /**
     * When this is null, onDraw draws neither the bubble nor the text.
     */
    private var thumbBitmap: Bitmap? = null
    private val textBounds = Rect()
    private val formatter: DecimalFormat by lazy { DecimalFormat("#") }
    private lateinit var paint: Paint
    private var progressScale = 1 //progress文字显示时需要进行缩放
    private var progressOffset = 0 //progress文字显示时的偏移
    /**
     * Set by setVisibility while detached, then run and cleared in onAttachedToWindow.
     */
    private var pendingAction: Runnable? = null
    private var attached = false
    private var textVisible = true
    private var textAlpha = 255
    private var drawTextForever = false//是否一直展示文字
    private var fadeAnimator: ValueAnimator? = null
    /**
     * Gets every callback forwarded from this view, because the base SeekBar's own listener slot
     * holds this object.
     */
    private var externalListener: OnSeekBarChangeListener? = null

    var visibilityListener: ((visibility: Int) -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    private fun initialize() {
        progressDrawable = ResourcesCompat.getDrawable(resources, DrawableRes.seekbarProgress, null)
        thumb = ResourcesCompat.getDrawable(resources, DrawableRes.seekbarThumb, null)
        thumbBitmap = ContextCompat.getDrawable(context, DrawableRes.seekbarTextBubble)?.toBitmap()
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isAntiAlias = true }
        paint.color = ContextCompat.getColor(context, ColorRes.seekbarText)
        paint.textSize = DensityUtils.sp2px(context, 14f)

        // Must call super, since the override below only stores the outside listener; calling it
        // here would make the view forward callbacks to itself.
        super.setOnSeekBarChangeListener(this)
    }

    /**
     * The running fade is cancelled first so it cannot lower the alpha again after it is restored
     * to 255.
     */
    private fun resetTextAlpha() {
        fadeAnimator?.cancel()
        textAlpha = 255
        paint.alpha = textAlpha
        textVisible = true
    }

    //每次移动滑块时重新计算透明度，启动渐变动画
    private fun startFadeOut() {
        resetTextAlpha()
        invalidate()
        // Text stays opaque for 1000 ms, then alpha falls from 255 to 0 over 200 ms, and each step
        // redraws through updateTextAlpha.
        fadeAnimator = ValueAnimator.ofInt(255, 0).apply {
            duration = 200
            addUpdateListener(::updateTextAlpha)
            startDelay = 1000//不透明持续时间
            start()
        }
    }

    private fun updateTextAlpha(animation: ValueAnimator) {
        val value = animation.animatedValue as Int
        textAlpha = value
        // At alpha 0, onDraw skips drawing entirely.
        if (textAlpha <= 0) {
            textVisible = false
        }
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        if (!drawTextForever) {
            pendingAction?.run()
            pendingAction = null
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        if (!drawTextForever) {
            pendingAction = null
            resetTextAlpha()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!this::paint.isInitialized) {
            return
        }
        if (!drawTextForever && !textVisible) {
            return
        }

        // Division is on Ints before formatting: with the defaults scale 1 and offset 0, progress
        // 37 shows "37"; scale 10 and offset 5 would show 42 / 10 = 4.
        val progressText =
            formatter.format((progress + progressOffset) / progressScale)
                .toString()
        paint.getTextBounds(progressText, 0, progressText.length, textBounds)

        paint.alpha = textAlpha
        // Text and bubble are centred on the thumb's spot along the padded track: width 300,
        // padding 20 each side, progress 50 of 100 gives 260 * 0.5 - 10 + 20 = 140 for text 20 px
        // wide.
        val percent = progress.toFloat() / max.toFloat()
        val textStartX =
            (width - paddingLeft - paddingRight) * percent - textBounds.width() * 0.5f + paddingLeft
        val thumb = thumbBitmap
        if (thumb != null) {
            val thumbStartX =
                (width - paddingLeft - paddingRight) * percent - thumb.width * 0.5f + paddingLeft
            canvas.drawBitmap(thumb, thumbStartX, 0f, paint)
            // The baseline at 60% of the bubble height keeps the text inside the bubble, which is
            // drawn from the view's top edge.
            canvas.drawText(progressText, textStartX, thumb.height * 0.6f, paint)
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        externalListener?.onProgressChanged(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        externalListener?.onStartTrackingTouch(seekBar)
        // Keeps the text fully visible for the whole drag; the fade restarts in
        // onStopTrackingTouch.
        if (!drawTextForever) {
            resetTextAlpha()
            invalidate()
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        externalListener?.onStopTrackingTouch(seekBar)
        if (!drawTextForever) {
            startFadeOut()
        }
    }

    fun setDrawTextForever(isForever: Boolean) {
        drawTextForever = isForever
        if (isForever) {
            // The running fade is stopped on the UI thread, where it was started.
            post {
                // Checked again because the flag may be cleared before the posted block runs.
                if (drawTextForever) {
                    resetTextAlpha()
                    invalidate()
                }
            }
        }
        // Turning the mode off starts no fade, so the text keeps its last alpha until the next
        // progress change, touch or show.
        postInvalidate()
    }

    override fun setOnSeekBarChangeListener(listener: OnSeekBarChangeListener?) {
        externalListener = listener
    }

    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        // setProgress can be called before initialize has created paint.
        if (this::paint.isInitialized && !drawTextForever) {
            startFadeOut()
        }
    }

    override fun setProgress(progress: Int, animate: Boolean) {
        super.setProgress(progress, animate)
        if (this::paint.isInitialized && !drawTextForever) {
            startFadeOut()
        }
    }

    override fun setVisibility(visibility: Int) {
        // Read before super changes it, so only a change into VISIBLE starts a fade.
        val prevVisibility = getVisibility()
        super.setVisibility(visibility)
        visibilityListener?.invoke(visibility)
        if (drawTextForever) {
            return
        }
        // Only start the fade when becoming visible from a non-visible state
        if (prevVisibility != View.VISIBLE && visibility == View.VISIBLE) {
            if (attached) {
                startFadeOut()
            } else {
                pendingAction = Runnable { startFadeOut() }
            }
        } else if (visibility != View.VISIBLE) {
            // Hiding drops any deferred fade and restores full alpha.
            pendingAction = null
            resetTextAlpha()
        }
    }
}
