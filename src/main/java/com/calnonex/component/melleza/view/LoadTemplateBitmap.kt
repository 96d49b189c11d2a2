/*
 * Decodes an image on the caller's dispatcher, writes it to the engine path, frees it, then
 * applies the layer on the main thread. The suspend call returns only after the layer is applied.
 */
package com.calnonex.component.melleza.view

import bitmaputil.BitmapDecoder
import bitmaputil.SizedBitmapLoader

import com.calnonex.component.base.component.static_edit.IStaticElement

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从path加载位图并保存到engineImgPath，然后在主线程应用图层
 * @param path 位图来源
 * @param engineImgPath 位图保存地址
 * @param staticElement 图层
 * @param fontFamily 随图层一起应用
 */
internal suspend fun StaticModelRootView.loadTemplateBitmap(
    path: String,
    engineImgPath: String,
    staticElement: IStaticElement,
    fontFamily: Pair<String, String>
) {
    // Decoding sits outside the try, so its exceptions reach the caller.
    val bitmap = BitmapDecoder.loadBitmap(context, path)
    try {
        // On a null bitmap nothing is saved, but the layer is still applied with engineImgPath.
        bitmap?.let {
            SizedBitmapLoader.saveBitmap(it, engineImgPath)
            // Recycled only after saving, since the saved file is all that is used afterwards.
            it.recycle()
        }
        withContext(Dispatchers.Main) {
            applyTemplateElement(staticElement, fontFamily, engineImgPath)
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
