/*
 * Receives loaded text layers and appends them to the component's layout on the main thread. It
 * then binds the root view's condition state and signals readiness through the component's
 * callback. The append must happen before bindCondition, because the same layout object is passed
 * in and is expected to already hold the new layers.
 */
package com.calnonex.component.melleza

import com.calnonex.component.base.component.static_edit.ComposeBean
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.IStoryConfig
import com.calnonex.component.melleza.bean.Layer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class InitConditionTextLayersCallback(
    private val component: MelleZaComponent,
    private val storyConfig: IStoryConfig,
    private val bean: ComposeBean,
    private val config: IMelleZaConfig
) : (List<Layer>) -> Unit {
    override fun invoke(textLayerList: List<Layer>) {
        // GlobalScope ties this work to no lifecycle, and it switches to Main because the layout
        // and views are touched.
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                val layout = component.layout
                // If the layout or its layers list is null, the new layers are silently dropped.
                layout?.layers?.addAll(textLayerList)
                val dynamicTexts = component.getDynamicTextConfigs()
                val rootView = component.getRootView()
                rootView?.bindCondition(
                    storyConfig,
                    component.layout,
                    bean,
                    dynamicTexts,
                    config.canDel
                )
                component.getMelleZaCallback()?.conditionReady()
            }
        }
    }
}
