/*
 * Synchronously grabs one frame at the layer's duration, saves it to the engine path, then
 * schedules the layer apply in viewScope without waiting for it.
 */
package com.calnonex.component.melleza.view

import android.graphics.Bitmap

import bitmaputil.BitmapDecoder
import bitmaputil.SizedBitmapLoader

import com.calnonex.component.base.component.static_edit.IStaticElement

import java.io.IOException

import kotlinx.coroutines.launch

/**
 * 按图层时长从path取帧位图并保存到engineImgPath，然后在主线程应用图层
 * @param path 位图来源
 * @param staticElement 图层
 * @param engineImgPath 位图保存地址
 * @param fontFamily 随图层一起应用
 */
internal fun StaticModelRootView.loadTemplateFrame(
    path: String,
    staticElement: IStaticElement,
    engineImgPath: String,
    fontFamily: Pair<String, String>
) {
    try {
        var bitmap: Bitmap? = null
        bitmap = BitmapDecoder.loadFrameBitmap(
            context, path, staticElement.layer?.duration ?: 0L
        )
        bitmap?.let {
            SizedBitmapLoader.saveBitmap(it, engineImgPath)
            it.recycle()
        }

        // Errors raised inside this coroutine are not caught by the surrounding try.
        viewScope.launch {
            applyTemplateElementOnMain(staticElement, fontFamily, engineImgPath)
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
