/*
 * A seek bar that can draw a text label centred over the current progress position. The label is
 * the fake text when that is set; otherwise it is progress divided by fakeThreshold. setShowText
 * turns the label on or off and requests a redraw.
 */
package com.cydelor.editor.cutout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import com.cydelor.common.utils.DensityUtil
import com.cydelor.fxeditor.R

class StrengthSeekBar : AppCompatSeekBar {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The other two constructors delegate here, so the paint is always initialised.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaint()
    }

    private lateinit var paint: Paint
    private var showText = false

    private val textBounds = Rect()

    /**
     * When not empty, this text is drawn instead of the computed number.
     */
    var fakeText = ""

    /**
     * Progress is divided by this with integer division, so it must not be zero. For example,
     * progress 75 with threshold 10 shows "7".
     */
    var fakeThreshold = 1

    private fun initPaint() {
        thumb = resources.getDrawable(R.drawable.adedit_bar_thumb)
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.isAntiAlias = true
        paint.color = Color.parseColor("#FFFFFF")
        paint.textSize = DensityUtil.spToPx(context, 12f)
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
        paint.setShadowLayer(5.0f, 0.0f, 0.0f, Color.parseColor("#FF000000"))
    }

    fun setShowText(show: Boolean) {
        this.showText = show
        // postInvalidate allows this to be called from a non-UI thread.
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!showText) {
            return
        }
        val strength = if (fakeText.isEmpty()){
            "${progress / fakeThreshold}"
        }else{
            fakeText
        }
        paint.getTextBounds(strength, 0, strength.length, textBounds)
        val textWidth = textBounds.width()
        val textHeight = textBounds.height()
        val percent = progress * 1.0f / max
        // Centres the text over the progress fraction of the padded track. For example, progress
        // 50 of 100, width 220, 10 px padding on each side and text width 20 give 0.5 * 200 - 10 +
        // 10 = 100.
        val textX = percent * (width - paddingLeft - paddingRight) - textWidth * 0.5f + paddingLeft
        // Puts the baseline above the vertical centre by half the text height, then raises it by
        // the bottom padding.
        val textY = height * 0.5f - textHeight * 0.5f - paddingBottom
        canvas.drawText(strength, textX, textY, paint)
    }
}
