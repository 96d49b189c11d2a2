package com.calnonex.component.base.component.static_edit

import android.graphics.Bitmap
import android.view.ViewGroup

import com.cydelor.facesegment.FaceSegmentView
import com.calnonex.component.base.component.edit.param.IBaseEditParam
import com.calnonex.component.base.component.edit.param.IBgEditParam
import com.calnonex.component.base.component.edit.param.IBokehEditParam
import com.calnonex.component.base.component.edit.param.ICutoutEditParam
import com.calnonex.component.base.component.edit.param.IDoubleExposureParam
import com.calnonex.component.base.component.edit.param.IFilterEditParam
import com.calnonex.component.base.component.edit.param.ISTEditParam
import com.calnonex.component.base.component.edit.param.ISplitColorsEditParam
import com.calnonex.component.base.component.edit.param.IStrokeEditParam
import com.calnonex.component.base.component.edit.param.IVideoSegmentEditParam
import com.calnonex.component.base.component.segment.KSizeLevel
import com.calnonex.component.base.component.stroke.StrokeType

import kotlin.Pair

import facefusion.FaceFusionResult2

/**
 * Edits are keyed by layer id; each effect has an edit call, a get...Param lookup that may return
 * null, and usually a saveNew...Bmp that reports through finishBlock.
 */
interface IMelleZaInterface {
    fun bgEdit(layId: String, bgPath: String, needSave: Boolean)
    fun blurEdit(layId: String, blurType: FaceSegmentView.BokehType, blurLevel: Int, needSave: Boolean)
    fun bokenEdit(layId: String, bokenType: FaceSegmentView.BokehType, bokenLevel: Float, needSave: Boolean)
    fun cancelBmpEdit(layerId: String, actionType: ActionType)
    fun checkMask(layerId: String, masterColor: Int?, kSizeLevel: KSizeLevel, finishBlock: Function1<FaceFusionResult2?, Unit>)
    fun clearLayerBmpForReplace(layerId: String)
    fun clearLayerEditParam(layerId: String)
    fun clearResForDefaultAction()
    fun cutOutEdit(layId: String, kSizeLevel: KSizeLevel, needSave: Boolean)
    fun doubleExposureEdit(viewGroup: ViewGroup, layId: String, filterPath: String, strength: Float, mat: FloatArray, needSave: Boolean)
    fun filterEdit(layId: String, filterPath: String, strength: Float, onePixelGroup: ViewGroup, needJNIProcess: Boolean, needFilterResultBitmap: Boolean)
    fun getBgEditParam(layerId: String): IBgEditParam?
    fun getBokehEditParam(layerId: String): IBokehEditParam?
    fun getCutoutEditParam(layerId: String): ICutoutEditParam?
    fun getCutoutOrginEditParam(layerId: String): ICutoutEditParam?
    fun getDoubleExposureEditParam(layerId: String): IDoubleExposureParam?
    fun getFilterEditParam(layerId: String, isNeedBmp: Boolean): IFilterEditParam?
    fun getLayerP2_1BmpViaId(layerId: String): Bitmap?
    fun getSplitColorParam(layerId: String): ISplitColorsEditParam?
    fun getStEditParam(layerId: String): ISTEditParam?
    fun getStrokeEditParam(layerId: String): IStrokeEditParam?
    fun getVideoSegmentParam(layerId: String): IVideoSegmentEditParam?
    fun keepBmpEdit(layerId: String)
    fun recoverBmpFromLastEditParam(layerId: String)
    fun recoverEditParamsFromJson(editPath: String, actionPath: String)
    fun removeEditParamCallback(callbackI: IParamEditCallback)
    fun removeStEdit(layId: String)
    fun saveEditParamsToJson(editPath: String, actionPath: String): Pair<String, String>?
    fun saveNewBgBmp(layerId: String, bgBmp: Bitmap, finishBlock: Function0<Unit>)
    fun saveNewBokehBmp(layerId: String, bokehBmp: Bitmap, finishBlock: Function0<Unit>)
    fun saveNewDoubleExposureBmp(layerId: String, doubleExposureBmp: Bitmap, finishBlock: Function0<Unit>)
    fun saveNewFilterBmp(layerId: String, filterBmp: Bitmap, finishBlock: Function0<Unit>)
    fun saveNewSTBmp(layerId: String, sourceBmp: Bitmap, stBmp: Bitmap, finishBlock: Function0<Unit>)
    fun saveNewSplitColorBmp(layerId: String, splitBmp: Bitmap, finishBlock: Function0<Unit>)
    fun saveNewStrokeBmp(layerId: String, strokeBmp: Bitmap, finishBlock: Function0<Unit>)
    fun saveParamEdit(layerId: String, needNotifyReset: Boolean = true)
    fun setEditParamCallback(callbackI: IParamEditCallback)
    fun splitColorEdit(layerId: String, hueFactor: Float, vibrantFactor: Float, contractFactor: Float, filterPath: String, onePixelGroup: ViewGroup)
    fun stEdit(layId: String, stName: IBaseEditParam, needSave: Boolean)
    fun strokeEdit(layId: String, strokeType: StrokeType, strokeRes: String, strokeWith: Float, strokeScale: Float?, outWidth: Float?, outlinePath: String?, rootPath: String, isNeedIOResult: Boolean)
    fun videoSegmentEdit(layId: String, needSave: Boolean)
    fun keepBmpEdit(layerId: String, actionType: ActionType, needEdit: Boolean = true)
}
