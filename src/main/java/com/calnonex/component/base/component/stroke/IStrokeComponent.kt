/*
 * Declares the outline component. Once a config and a callback are set, each strokeWithNew or
 * strokeWithTexture call changes one setting (mask, colour, paint, style, width or texture), and
 * getStrokeResult hands back the latest outline. The two getStrokeWithoutUI overloads make an
 * outline without a view and pass the bitmap to finishBlock.
 */
package com.calnonex.component.base.component.stroke

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import com.calnonex.component.base.ExtendedBitmapPoolHolder
import com.calnonex.component.base.component.edit.param.StrokeEditParam

/**
 * Draws an outline around the subject of a cut-out.
 */
interface IStrokeComponent : ExtendedBitmapPoolHolder {
    /**
     * May be null; the set callback's onResultReady reports that a new one is ready.
     */
    fun getStrokeResult(): Bitmap?
    fun clearRes()
    fun getStrokeWithoutUI(
        maskBitmap: Bitmap,
        context: Context,
        rootPath: String,
        outlinePath: String,
        finishBlock: (Bitmap) -> Unit
    )
    fun getStrokeWithoutUI(strokeEditParam: StrokeEditParam, finishBlock: (Bitmap) -> Unit)
    fun setStrokeConfig(config: IStrokeConfig)
    fun strokeWithNewColor(color: Int)
    fun strokeWithNewMask(maskBitmap: Bitmap)
    fun strokeWithNewPaint(paint: Paint)
    fun strokeWithNewType(strokeType: StrokeType)
    fun strokeWithNewStrokeWidth(strokeWidth: Float)
    fun strokeWithTexture(texture: Bitmap)
    fun strokeWithTexture(context: Context, texturePath: String)
    /**
     * Passing null leaves the component with no callback.
     */
    fun setStrokeCallback(callback: IStrokeCallback?)
}
