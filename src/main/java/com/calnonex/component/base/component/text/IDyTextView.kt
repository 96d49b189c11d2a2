/*
 * Declares a text element view that is both an IAdsorption and an ILayerCellView, with contents
 * driven by IDynamicTextConfig values. A config can be set, exported, or recorded as the origin
 * and read back through getOriginConfig. Single properties also have their own setters, which take
 * strings for colour, font, texture and alignment. Animation has start, pause, resume and stop
 * calls plus start-time and total-time setters. Events go to the IDyTextCallBack passed to
 * setOnTextCallback, which accepts null.
 */
package com.calnonex.component.base.component.text

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.text.Layout
import com.calnonex.component.base.component.ILayerCellView
import com.calnonex.component.base.component.adsorption.IAdsorption

interface IDyTextView : IAdsorption, ILayerCellView {
    fun getOriginConfig(): IDynamicTextConfig

    fun getTextScaleFactor(): Float

    fun exportConfig(): IDynamicTextConfig

    fun setOnTextCallback(callback: IDyTextCallBack?)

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

    /**
     * All four parameters default to -1, so a caller can name only the icons it sets;
     * implementations cannot declare their own defaults, since Kotlin overrides inherit these.
     */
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

    /**
     * Unlike drawTextBitmap, this takes a time point and an output size; both return a non-null
     * Bitmap.
     */
    fun drawFrame(time: Long, outputWidth: Int, outputHeight: Int): Bitmap

    fun drawTextBitmap(): Bitmap

    fun moveToCenter()

    var staticElement: IDynamicTextConfig
    fun setTextType(textType: String)
    fun setTextMatrix(matrix: FloatArray)
    fun getBorderRectOnScreen(): Rect
    fun setTextRotation(textRotation: Float)

    fun getLogo(): Bitmap

    fun setLogo(logo: Bitmap)

    fun setLogoPath(logoPath: String)

    fun setLogoLocation(logoLocation: String)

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

    fun getAlignment(align: String): Layout.Alignment

    fun getTextPaintStyle(style: String): Paint.Style
}
