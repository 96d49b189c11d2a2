package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent
import com.calnonex.component.melleza.param.LayerEditParam
import com.calnonex.component.melleza.view.StaticModelCellView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The passes that put a layer's committed edit on the screen and on disk (see takeEffectForEdit).
 */

private val STYLE_TRANSFORM_TYPES = setOf(
    ActionType.CLOUDALGO, ActionType.FACE_CARTOON_PIC, ActionType.FACE_SWAP, ActionType.AGE_CHANGE,
    ActionType.GENDER_CHANGE, ActionType.CARTOON_3D, ActionType.GAN_STYLE, ActionType.STYLE_TRANSFORM,
    ActionType.TEC_CARTOON_SMOOTH, ActionType.TEC_CARTOON_3D, ActionType.FACE_EFFECT, ActionType.HAIR_EFFECT,
    ActionType.POSE_EFFECT, ActionType.WHOLE_CARTOON, ActionType.AI_AND_SEGMENT, ActionType.BIG_HEAD
)

/** Whether the action type is a style transfer (run by the ST edit). */
fun isStyleTransformType(type: String?): Boolean = ActionType.of(type) in STYLE_TRANSFORM_TYPES

/** Whether the style transfer runs on the device, so it can be redone at once (not a cloud job). */
fun isSynchronize(action: IAction): Boolean =
    action.getActionType() != ActionType.AI_AND_SEGMENT && action.style != "aiGenerate"

/** Keeps the subject's mask with the layer's edit. */
object SizeBgMgr {
    fun applyMaskBlend2(component: MelleZaComponent, mask: Bitmap) {
        val layerId = component.getCurrentLayerId() ?: return
        val param = component.getParamManager().getParam(layerId)
        if (param.maskPath.isEmpty()) param.maskPath = component.saveMaskBitmap(mask)
    }
}

/** Saves the layer's new picture as the engine picture the player and export read. */
suspend fun applyLayerEffect(layerId: String, component: MelleZaComponent, strokeJson: String?, newBmp: Bitmap, param: LayerEditParam) {
    val cellView = component.getCellViewViaLayerId(layerId) ?: return
    saveEngineBitmaps(param, cellView, newBmp, component)
}

/** Shows the layer's new picture in its cell. */
suspend fun applyLayerRefine(layerId: String, component: MelleZaComponent, strokeJson: String?, bitmap: Bitmap?, param: LayerEditParam) {
    val cellView = component.getCellViewViaLayerId(layerId) as? StaticModelCellView ?: return
    bitmap ?: return
    withContext(Dispatchers.Main) { cellView.frontBitmap = bitmap }
}

/** Shows the layer's stroke over its picture. */
suspend fun applyLayerStroke(param: LayerEditParam, cellView: IStaticCellView, bitmap: Bitmap?, component: MelleZaComponent) {
    val stroke = param.strokeBmp?.takeIf { !it.isRecycled } ?: return
    withContext(Dispatchers.Main) { (cellView as? StaticModelCellView)?.strokeBitmap = stroke }
}

/** Keeps a beauty result as the layer's picture and shows it; then function. */
suspend fun applyBeautyResult(cellView: IStaticCellView?, bitmap: Bitmap, component: MelleZaComponent, function: (() -> Unit)?) =
    applyLayerResult(cellView, bitmap, component, function)

/** Keeps a makeup result as the layer's picture and shows it; then function. */
suspend fun applyMakeupResult(cellView: IStaticCellView?, bitmap: Bitmap, component: MelleZaComponent, function: (() -> Unit)?) =
    applyLayerResult(cellView, bitmap, component, function)

/** Shows an "AI and segment" combination result in the layer; then function. */
suspend fun applyCombinationBmpResult(cellView: IStaticCellView, bitmap: Bitmap, function: (() -> Unit)?, component: MelleZaComponent) =
    applyLayerResult(cellView, bitmap, component, function)

private suspend fun applyLayerResult(cellView: IStaticCellView?, bitmap: Bitmap, component: MelleZaComponent, function: (() -> Unit)?) {
    if (cellView != null) {
        component.getParamManager().getParam(cellView.layerId).p2_1 = bitmap
        withContext(Dispatchers.Main) { (cellView as? StaticModelCellView)?.frontBitmap = bitmap }
    }
    withContext(Dispatchers.Main) { function?.invoke() }
}

/**
 * Puts the touch view that moves, scales and swaps the layers' pictures over the template, in the
 * container; its touches find the template's layers and reach the component's callback.
 */
fun MelleZaComponent.attachTouchView(container: android.view.ViewGroup, context: android.content.Context) {
    val view = com.calnonex.component.melleza.view.EditTouchView(context)
    (touchView?.parent as? android.view.ViewGroup)?.removeView(touchView)
    touchView = view
    container.addView(view, android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT))
    view.mTouchCallback = object : com.calnonex.component.melleza.view.LayerTouchCallback {
        override fun findLayerAt(event: android.view.MotionEvent): IStaticCellView? {
            val cells = getRootView()?.getModelCells() ?: return null
            return cells.lastOrNull { cell ->
                val rect = cell.toRect()
                cell.isEditable && rect.contains(event.rawX.toInt(), event.rawY.toInt())
            }
        }

        override fun onLayerSwapped(fromLayerId: String, toLayerId: String) {
            getMelleZaCallback()?.finisSwapLayers(fromLayerId, toLayerId)
        }

        override fun onLayerTapped(layerId: String) {
            getRootView()?.currentElementId = layerId
            getMelleZaCallback()?.editAbleMediaLayerClicked(layerId)
        }

        override fun onLayerSelected(layerId: String) {
            getRootView()?.currentElementId = layerId
        }

        override fun onFilledCellUp(layerId: String) {
            getMelleZaCallback()?.editAbleMediaLayerClicked(layerId)
        }
    }
}
