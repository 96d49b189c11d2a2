package com.calnonex.component.melleza.extension

import com.calnonex.component.base.component.edit.param.IAiVideoLtxEditParam
import com.calnonex.component.base.component.edit.param.IBaseEditParam
import com.calnonex.component.base.component.edit.param.ILivePortraitEditParam
import com.calnonex.component.base.component.edit.param.ISTEditParam
import com.calnonex.component.base.component.edit.param.ITencentFaceDrivenEditParam
import com.calnonex.component.base.component.edit.param.ITencentFaceFusionEditParam
import com.calnonex.component.base.component.edit.param.STEditParam
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.bean.Action
import com.calnonex.component.melleza.bean.StResultParam
import org.json.JSONObject

/** The action's type, or null when the template names none the editor knows. */
fun getActionType(action: IAction?): ActionType? = action?.getActionType()

/**
 * What an action runs with: its path (the style, face index or effect it picks, which also keys
 * its cached result), its cloud parameters as a map (null when it has none), and the cloud
 * algorithm's path.
 */
fun IAction.resolveActionParams(type: ActionType): Triple<String?, HashMap<String, String>?, String?> {
    val text = cloudalgoParams?.takeIf { it.isNotEmpty() } ?: params?.takeIf { it.isNotEmpty() }
    val map = text?.let {
        try {
            val json = JSONObject(it)
            HashMap<String, String>().apply { json.keys().forEach { key -> put(key, json.get(key).toString()) } }
        } catch (e: Exception) {
            null
        }
    }
    val path = when (type) {
        ActionType.TENCENT_FACE_FUSION, ActionType.LIVE_PORTRAIT -> modId ?: path
        ActionType.AIVIDEO_LTX -> effectsType ?: path
        else -> path ?: style
    }
    return Triple(path, map, cloudalgoPath)
}

/** The action a layer's style-transfer state was made by. */
fun createActionFromBaseParam(param: IBaseEditParam): IAction = Action().apply {
    type = param.stType?.ifEmpty { null }
    path = param.stName.ifEmpty { null }
    params = param.combinationParams.ifEmpty { null }
    modId = param.modId?.ifEmpty { null }
}

/** The action a style-transfer edit runs. */
fun STEditParam.createActionFromStParam(): IAction = Action().also {
    it.type = stType
    it.path = stName
    it.params = stParams
    it.modId = modId
    it.needFace = needFace
    it.cloudalgoParams = cloudalgoParams
    it.cloudalgoPath = cloudalgoPath
}

/** Sets the style-transfer edit to run the action. */
fun applyActionToStParam(param: STEditParam, action: IAction, result: StResultParam?) {
    param.stType = action.type
    param.stName = action.path
    param.stParams = action.params
    param.modId = action.modId
    param.needFace = action.needFace
    param.cloudalgoParams = action.cloudalgoParams
    param.cloudalgoPath = action.cloudalgoPath
}

/** Records the action (and, for a combination, its saved source and mask) in the layer's state. */
fun applyActionToStParam(param: ISTEditParam, action: IAction, result: StResultParam?) {
    param.stType = action.type ?: ""
    param.stName = action.path ?: ""
    action.modId?.let { param.modId = it }
    if (result != null && result.isCombinationSegment) {
        param.combinationParams = result.combinationParams
        param.isCombinationSegment = true
        param.combinationSourcePath = result.combinationSourcePath
        param.combinationMaskPath = result.combinationMaskPath
    }
}

fun applyActionToStParamWithResult(param: ISTEditParam, action: IAction, result: StResultParam?) =
    applyActionToStParam(param, action, result)

/** Records a face action (fusion, driving, live portrait, video) in the layer's state. */
private fun IBaseEditParam.applyFaceAction(action: IAction, id: String?) {
    stType = action.type ?: ""
    stName = id ?: ""
    modId = id ?: ""
}

fun ITencentFaceFusionEditParam.applyActionToFaceFusionParam(action: IAction) = applyFaceAction(action, action.modId)

fun applyActionToFaceDrivenParam(param: ITencentFaceDrivenEditParam, action: IAction) = param.applyFaceAction(action, action.modId)

fun ILivePortraitEditParam.applyModIdToLivePortrait(action: IAction) = applyFaceAction(action, action.modId)

fun applyEffectsTypeToAiVideoLtx(param: IAiVideoLtxEditParam, action: IAction) = param.applyFaceAction(action, action.effectsType)

fun getActionParams(action: IAction, type: ActionType): Triple<String?, HashMap<String, String>?, String?> =
    action.resolveActionParams(type)

fun buildActionParams(action: IAction, type: ActionType): Triple<String?, HashMap<String, String>?, String?> =
    action.resolveActionParams(type)
