/*
 * Points a layer's local image paths at one file, clears its engine path and updates the cell
 * view; callers sharing one count get onDone after every name's update.
 */
package com.calnonex.component.melleza.view

import com.calnonex.component.base.component.static_edit.IStaticElement

import kotlin.jvm.internal.Ref

internal fun applyLayerPaths(
    staticElement: IStaticElement,
    path: String,
    view: StaticModelCellView,
    count: Ref.IntRef,
    names: List<String>,
    onDone: Function0<Unit>?
) {
    staticElement.localImageTargetPath = path
    staticElement.localImageSrcPath = path
    staticElement.engineImgPath = null
    // Each call gets its own callback object, but they all advance the caller's shared IntRef.
    view.updateStaticElement(staticElement, LayerCountCallbackAlt(count, names, onDone))
}
