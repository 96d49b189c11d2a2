package com.calnonex.component.melleza

import android.view.View
import com.calnonex.component.base.component.static_edit.ComposeBean
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.text.IAeTextLayerData
import com.calnonex.component.base.component.text.IDyTextLayerData
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.base.component.text.IDynamicTextView
import com.calnonex.component.melleza.bean.Layer
import com.calnonex.component.melleza.bean.Layout
import java.io.File

/**
 * text layers: the dynamic texts of a template, by the id of their layer
 */
interface TextEditInterface : MelleZaHost {

    /** The dynamic texts' configurations, by layer id. */
    fun getTextConfigMap(): MutableMap<String, IDynamicTextConfig>

    fun getDynamicTextConfigs2(): List<IDynamicTextConfig>? = getTextConfigMap().values.toList()

    fun getDynamicTextView(layerId: String): IDynamicTextView? = getRootView()?.getDyTextView(layerId)

    fun getTextLayerValue(layerId: String): String? = getTextConfigMap()[layerId]?.text

    fun setDynamicTextConfig(configId: String, config: IDynamicTextConfig) {
        getTextConfigMap()[configId] = config
        getDynamicTextView(configId)?.setConfig(config)
    }

    fun setTextVisible(layerId: String, visible: Boolean) {
        (getDynamicTextView(layerId) as? View)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Takes each layer's timing from the template's compose.json, where it gives one. */
    fun applyComposeBean(bean: ComposeBean, config: IMelleZaConfig, layout: Layout, layers: MutableList<Layer>) {
        val timing = bean.layers.associateBy { it.id }
        layers.forEach { layer ->
            timing[layer.id]?.let {
                layer.start = it.start
                layer.duration = it.duration
            }
        }
    }

    /** Records a text layer (new or edited) under viewId, with its effect, then calls done. */
    fun updateTextLayout(isNewLayer: Boolean, viewId: String, effectName: String?, layout: Layout?, config: IDynamicTextConfig, done: () -> Unit) {
        if (effectName != null) config.effectName = effectName
        getTextConfigMap()[viewId] = config
        getDynamicTextView(viewId)?.setConfig(config)
        done()
    }

    /** Copies a text layer's file from srcPath to targetPath (when copy is set); result: whether it is there. */
    fun confirmTextAction(copy: Boolean, srcPath: String, targetPath: String, result: (Boolean) -> Unit) {
        val src = File(srcPath)
        if (!copy) return result(src.exists())
        result(src.exists() && runCatching { src.copyTo(File(targetPath), true) }.isSuccess)
    }

    /** Puts the recovered text configuration back in place of the edited one. */
    fun applyTextEdit(textConfig: IDynamicTextConfig, recoverTextConfig: IDynamicTextConfig, sourceReady: (Boolean) -> Unit) {
        val entry = getTextConfigMap().entries.firstOrNull { it.value === textConfig }
        if (entry != null) setDynamicTextConfig(entry.key, recoverTextConfig)
        sourceReady(recoverTextConfig.text.isEmpty())
    }

    /** Forgets the text layer, then reports whether there was one. */
    fun queryTextLayerData(layerId: String, result: (Boolean) -> Unit) {
        val removed = getTextConfigMap().remove(layerId) != null
        (getDynamicTextView(layerId) as? View)?.let { (it.parent as? android.view.ViewGroup)?.removeView(it) }
        result(removed)
    }

    fun getTextLayerDyData(): List<IDyTextLayerData> = emptyList()

    fun getTextLayerAeData(): List<IAeTextLayerData> = emptyList()
}
