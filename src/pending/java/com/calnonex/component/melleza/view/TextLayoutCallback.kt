/*
 * One-shot text callback: once the dynamic text is ready it sets the text position, detaches
 * itself and requests a redraw. Layers with constraints get an origin computed from the text
 * config and the view size; others are centred.
 */
package com.calnonex.component.melleza.view

import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.base.component.text.SimpleDynamicTextCallback
import com.calnonex.component.melleza.BitmapLoader
import com.calnonex.component.melleza.bean.Layer
import com.calnonex.text.component.widget.DynamicTextView

/**
 * 文字就绪后设置文字位置，移除回调并刷新
 */
class TextLayoutCallback(
    private val layer: Layer,
    private val config: IDynamicTextConfig,
    private val staticConfig: IMelleZaConfig,
    private val textView: DynamicTextView,
    private val rootView: StaticModelRootView,
) : SimpleDynamicTextCallback() {
    override fun conditionReady() {
        super.conditionReady()
        // When constraints exist, BitmapLoader derives the origin from the config and the view
        // width and height, truncated to Int.
        if (!layer.isConstraintsIsEmpty) {
            val pointF =
                BitmapLoader.getTextOriginPoint(
                    config,
                    staticConfig.viewWith.toInt(),
                    staticConfig.viewHeight.toInt()
                )
            textView.originPoint = pointF
        } else {
            textView.moveToCenter()
        }
        // Removing itself means later ready signals leave the position as set here.
        textView.removeOnTextCallback(this)
        // postInvalidate can be called off the main thread and schedules a redraw of the root
        // view.
        rootView.postInvalidate()
    }
}
