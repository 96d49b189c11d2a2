/*
 * Declares the factory and manager for IDynamicTextView instances. It creates, adds, removes and
 * restores views inside a ViewGroup, builds IDynamicTextConfig values from an ILayer or from
 * scratch, and renders a view's frame into a Bitmap. Its border, icon and option setters share
 * names and parameters with those on IDynamicTextView. Creation, restore and drawFrame return
 * nullable results, so callers must handle null.
 */
package com.calnonex.component.base.component.text

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.BitmapPoolHolder
import com.calnonex.component.base.component.static_edit.icellview.ILayer

interface IDynamicTextComponent : BitmapPoolHolder {
    /**
     * Both delegates are nullable and mutable, so callers may replace them or leave them unset.
     */
    var textureDelegate: ITextureDelegate?

    var fontDelegate: IFontDelegate?

    fun addTextView(container: ViewGroup, textView: IDynamicTextView)

    fun removeTextView(container: ViewGroup, textView: IDynamicTextView)

    fun createTextView(context: Context): IDynamicTextView?

    fun setDefaultEffect(defaultEffect: String)

    fun setDefaultEffectEncrypt(encrypt: Boolean)

    fun getDefaultEffect(): String?

    fun getDefaultEffectEncrypt(): Boolean

    /**
     * Both layer and rootPath accept null, and the returned config is itself nullable.
     */
    fun createDyTextConfig(
        context: Context,
        layer: ILayer?,
        rootPath: String?,
        parentWidth: Float,
        parentHeight: Float
    ): IDynamicTextConfig?

    fun restoreTextView(container: ViewGroup, config: IDynamicTextConfig): IDynamicTextView?

    fun drawFrame(textView: IDynamicTextView, time: Long, outputWidth: Int, outputHeight: Int): Bitmap?

    fun getGroupIdxMap(appContext: Context, groupJsonPath: String): Map<String, String>?

    fun refreshTextLayerLocation(layer: ILayer, textView: IDynamicTextView, canvasWidth: Float, canvasHeight: Float)

    fun updateConfigIdx(context: Context, dyTextConfig: IDynamicTextConfig, callback: () -> Unit)

    fun setAnimationFirst(isAnimationFirst: Boolean)

    fun setAnimationFirstConfig(config: ITextModifiedConfig)

    fun setTextMaxWidth(textMaxWidth: Int)

    fun setTextBorderColor(borderColor: Int)

    fun setTextBorderWidth(borderWidth: Int)

    fun setTextBorderIcon(
        optionRounded: Int = -1,
        deleteRounded: Int = -1,
        resolutionRounded: Int = -1,
        scaleRounded: Int = -1
    )

    fun enableFullScreenGesture(fullScreenGesture: Boolean)

    fun enableEditOption(editOption: Boolean)

    fun enableDeleteOption(deleteOption: Boolean)

    fun enableScaleOption(scaleOption: Boolean)

    fun newTextConfig(): IDynamicTextConfig?
}
