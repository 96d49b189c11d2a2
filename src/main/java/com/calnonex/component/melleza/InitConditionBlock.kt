/*
 * Wraps the final setup of a MelleZaComponent as a no-argument function that launches a coroutine
 * on GlobalScope and runs its work on the main dispatcher. The work proceeds only when both
 * rootView and layout are set.
 */
package com.calnonex.component.melleza

import com.calnonex.component.base.component.static_edit.ComposeBean
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class InitConditionBlock(
    private val component: MelleZaComponent,
    private val config: IMelleZaConfig,
    private val ref: Ref.BooleanRef,
    private val bean: ComposeBean?,
) : () -> Unit {
    override fun invoke() {
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                if (component.rootView != null && component.layout != null) {
                    // The root view is rebuilt only when the config asks for a reset or the shared
                    // flag is true, and the flag is read when the block runs, not when it is
                    // built.
                    if (config.isResetStaticRootView || ref.element) {
                        component.rootView?.initLayout(component.layout, bean, config)
                        // Stores each cell's local image path by layer id, or an empty string when
                        // there is none.
                        component.rootView?.modelCells?.forEach { layer ->
                            component.paramManager.putLocalImagePath(
                                layer.layerId, layer.staticElement!!.localImageTargetPath
                                    ?: ""
                            )
                        }
                    }

                    // A null bean gives timestamp 0.
                    component.timestamp = bean?.lifetime ?: 0
                    component.applyComposeConfig(config, bean)
                    component.applyTextLayers(bean, component.layout!!.layers)
                    component.callback?.conditionReady()
                }
            }
        }
    }
}
