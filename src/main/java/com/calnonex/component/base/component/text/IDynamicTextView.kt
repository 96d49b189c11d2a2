/*
 * Declares the text element view handled by IDynamicTextComponent. It is an IAdsorption and an
 * ILayerCellView whose contents come from IDynamicTextConfig values that can be set, exported, or
 * recorded as an origin. Besides the property setters, animation controls and border options also
 * found on IDyTextView, it exposes measurements such as font size, text rect size, logo width and
 * logo scale, and a mutable textRotation. Its companion object converts a dp text size into a
 * fraction of the system screen width.
 */
package com.calnonex.component.base.component.text

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.text.Layout
import com.calnonex.component.base.component.ILayerCellView
import com.calnonex.component.base.component.adsorption.IAdsorption

interface IDynamicTextView : IAdsorption, ILayerCellView {
    fun getTextFontSize(): Float

    fun setLogoLocation(logoLocation: String)

    fun getLogoLocation(): String

    fun setAnimationFirst(isAnimationFirst: Boolean)

    fun setAnimationFirstConfig(config: ITextModifiedConfig)

    /**
     * Callbacks can be added and removed here as well as set through setOnTextCallback; only
     * setOnTextCallback accepts null.
     */
    fun addTextCallback(callback: IDynamicTextCallback)

    fun removeOnTextCallback(callback: IDynamicTextCallback)

    fun hasAddedTextCallBack(): Boolean

    fun getTextScaleFactor(): Float

    fun getTextRectSize(): PointF

    var staticElement: IDynamicTextConfig

    var textRotation: Float

    fun setTextType(textType: String)

    fun setTextMatrix(matrix: FloatArray)

    fun getBorderRectOnScreen(): Rect

    fun getOriginConfig(): IDynamicTextConfig

    /**
     * addLineBreak defaults to false, and overriding implementations inherit that default.
     */
    fun exportConfig(addLineBreak: Boolean = false): IDynamicTextConfig

    fun setOnTextCallback(callback: IDynamicTextCallback?)

    fun setConfig(config: IDynamicTextConfig)

    fun refreshText()

    fun recordOriginConfig()

    fun isInEdit(): Boolean

    fun setInEdit(inEdit: Boolean)

    fun isAnimationStarted(): Boolean

    fun setHandleTouch(handleTouch: Boolean)

    fun startAnimation()

    fun startAnimationImmediately()

    fun pauseAnimation()

    fun resumeAnimation()

    fun stopAnimation()

    fun setDisplaySize(width: Int, height: Int)

    fun setStartAnimationTime(startAnimationTime: Long)

    fun setTotalAnimationTime(totalAnimationTime: Long)

    fun setBorderColor(borderColor: Int)

    fun setBorderWidth(borderWidth: Int)

    fun setBorderIcon(
        optionRounded: Int = -1,
        deleteRounded: Int = -1,
        resolutionRounded: Int = -1,
        scaleRounded: Int = -1
    )

    fun enableFullScreenGesture(fullScreenGesture: Boolean)

    fun enableEditOption(editOption: Boolean)

    fun enableDeleteOption(deleteOption: Boolean)

    fun enableScaleOption(scaleOption: Boolean)

    fun setInPreviewList(inPreviewList: Boolean)

    fun drawFrame(time: Long, outputWidth: Int, outputHeight: Int): Bitmap

    fun drawTextBitmap(): Bitmap

    fun moveToCenter()

    fun getLogo(): Bitmap

    fun setLogo(logo: Bitmap)

    fun getLogoWidth(): Float

    fun getLogoWidthWithNoLogo(): Float

    fun setLogoPath(logoPath: String)

    fun getLogoScale(): Float

    fun setText(text: String)

    fun setTextAlignment(textAlignment: String)

    fun setTextLineSpace(textLineSpace: Float)

    fun setTextLetterSpace(textLetterSpace: Float)

    fun setTextSize(textSize: Float)

    fun setTextColor(textColor: String)

    fun setTextFont(textFont: String)

    fun setTexture(texture: String)

    fun setTextWidth(textWidth: Int)

    fun setTextVisible(textVisible: Boolean)

    companion object {
        // Multiplies by the system density and adds 0.5 before toInt truncates, which rounds
        // non-negative results to the nearest pixel; for example, 15 dp at density 2.75 gives
        // 41.25 + 0.5 = 41.75, so 41 px.
        private fun dp2px(dp: Int): Int {
            val scale: Float = Resources.getSystem().displayMetrics.density
            return (dp * scale + 0.5f).toInt()
        }

        // Text size in dp converted to a fraction of the screen width
        fun getNormalizeTextSize(textSize: Int): Float {
            // Uses system-wide display metrics rather than a Context; for example, 16 dp at
            // density 3 is 48 px, and on a display 1080 px wide that gives 48 / 1080 ≈ 0.0444.
            return dp2px(textSize).toFloat() / Resources.getSystem().displayMetrics.widthPixels
        }
    }

    fun getAlignment(align: String): Layout.Alignment

    fun getTextPaintStyle(style: String): Paint.Style
}
