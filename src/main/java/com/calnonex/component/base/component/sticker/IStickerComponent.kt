/*
 * Declares the sticker component. It makes sticker views, and adds, removes, copies or restores
 * them in a container. It styles their border and four icons, switches gestures and edit options,
 * and draws a sticker at a given time into a bitmap of the output size.
 */
package com.calnonex.component.base.component.sticker

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.ExtendedBitmapPoolHolder

interface IStickerComponent : ExtendedBitmapPoolHolder {
    fun createSticker(context: Context): IStickerView?
    fun addSticker(container: ViewGroup, stickerView: IStickerView)
    fun removeSticker(container: ViewGroup, stickerView: IStickerView)
    fun copySticker(container: ViewGroup, stickerView: IStickerView): IStickerView?
    fun setStickerBorderWidth(width: Int)
    fun setStickerBorderColor(color: Int)
    fun setStickerBorderIcon(firstIcon: Int, secondIcon: Int, thirdIcon: Int, fourthIcon: Int)
    fun enableFullScreenGesture(enable: Boolean)
    fun enableDeleteOption(enable: Boolean)
    fun enableCopyOption(enable: Boolean)
    fun enableScaleOption(enable: Boolean)
    /**
     * Rebuilds a sticker in container from its saved config; the result may be null.
     */
    fun restoreSticker(container: ViewGroup, config: IStickerConfig): IStickerView?
    fun drawFrame(stickerView: IStickerView, time: Long, outputWidth: Int, outputHeight: Int): Bitmap?
}
