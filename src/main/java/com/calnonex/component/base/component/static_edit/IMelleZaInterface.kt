/*
 * Declares the per-effect edit operations that IMelleZaComponent inherits, each keyed by a layer
 * id string. Most effects share one shape: an ...Edit call that takes the effect inputs, a
 * get...Param call that returns a nullable parameter object for that layer, and a saveNew...Bmp
 * call that takes a finished bitmap and a non-null completion lambda. Parameter listeners are
 * added and removed in pairs through setEditParamCallback and removeEditParamCallback, and edit
 * parameters can be written to and read back from JSON paths.
 */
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

interface IMelleZaInterface {

    //Effect
    //cutout
    fun cutOutEdit(
        layerId: String,
        kSizeLevel: KSizeLevel,
        isNeed: Boolean
    )

    /**
     * This and getCutoutEditParam both return ICutoutEditParam for a layer id, so the returned
     * type alone does not tell them apart.
     */
    fun getCutoutOrginEditParam(layerId: String): ICutoutEditParam?
    fun getDoubleExposureEditParam(layerId: String): IDoubleExposureParam?
    fun getCutoutEditParam(layerId: String): ICutoutEditParam?

    fun videoSegmentEdit(layerId: String, isNeed: Boolean)

    fun getVideoSegmentParam(layerId: String): IVideoSegmentEditParam?

    //ST
    fun stEdit(layerId: String, param: IBaseEditParam, isNeed: Boolean)
    /**
     * This overload takes only the layer id; the next one adds an ActionType and an isNeedIOResult
     * flag that defaults to true.
     */
    fun keepBmpEdit(layerId: String)
    fun keepBmpEdit(layerId: String, type: ActionType, isNeedIOResult: Boolean = true)
    fun getStEditParam(layerId: String): ISTEditParam?
    fun removeStEdit(layerId: String)
    fun recoverBmpFromLastEditParam(layerId: String)
    /**
     * sourceMaskPath is a Bitmap, not a path string.
     */
    fun saveNewSTBmp(layerId: String, bitmap: Bitmap, sourceMaskPath: Bitmap, block: () -> Unit)

    //Filter
    fun filterEdit(
        layerId: String,
        filterPath: String,
        strength: Float,
        parent: ViewGroup,
        isNeedIOResult: Boolean,
        filterGroupType: Boolean
    )

    fun getFilterEditParam(layerId: String, isNeedBmp: Boolean): IFilterEditParam?
    fun checkMask(
        layerId: String,
        masterColor: Int?,
        kSizeLevel: KSizeLevel,
        finishBlock: ((FaceFusionResult2?) -> Unit)
    )
    fun saveNewFilterBmp(layerId: String, bitmap: Bitmap, finishBlock: () -> Unit)
    /**
     * The matrix is a raw FloatArray and blendProgress a Float, and the container comes first,
     * unlike the other layer-keyed edits.
     */
    fun doubleExposureEdit(
        container: ViewGroup,
        layerId: String,
        filterPath: String,
        blendProgress: Float,
        matrix: FloatArray, isNeed: Boolean
    )
    fun saveNewDoubleExposureBmp(layerId: String, bitmap: Bitmap, finishBlock: () -> Unit)
    //Bokeh
    fun blurEdit(layerId: String, mode: FaceSegmentView.BokehType, value: Int, isNeed: Boolean)

    fun getBokehEditParam(layerId: String): IBokehEditParam?
    fun saveNewBokehBmp(layerId: String, bitmap: Bitmap, finishBlock: () -> Unit)

    //Background
    fun bokenEdit(layerId: String, type: FaceSegmentView.BokehType, strength: Float, isNeed: Boolean)
    /**
     * The layer id is named layId here; strokeScale, outWidth and outlinePath may be null, while
     * rootPath and isNeedIOResult must always be given.
     */
    fun strokeEdit(
        layId: String,
        strokeType: StrokeType,
        strokeRes: String,
        strokeWith: Float,
        strokeScale: Float?,
        outWidth: Float?,
        outlinePath: String?,
        rootPath: String,
        isNeedIOResult: Boolean
    )

    fun getStrokeEditParam(layerId: String): IStrokeEditParam?
    fun saveNewStrokeBmp(layerId: String, bitmap: Bitmap, finishBlock: () -> Unit)
    fun bgEdit(layerId: String, path: String, isNeed: Boolean)
    fun getBgEditParam(layerId: String): IBgEditParam?
    fun saveNewBgBmp(layerId: String, bitmap: Bitmap, finishBlock: () -> Unit)

    /**
     * Getter and setter for the same nullable ViewGroup, so null can be stored and must be handled
     * when read back.
     */
    fun getOnePixelGroup(): ViewGroup?
    fun setOnePixelGroup(value: ViewGroup?)
    /**
     * Hue, saturation and value are separate Float arguments, alongside a path and a parent
     * ViewGroup.
     */
    fun splitColorEdit(
        layerId: String,
        hue: Float,
        saturation: Float,
        value: Float,
        path: String,
        parent: ViewGroup
    )

    fun getSplitColorParam(layerId: String): ISplitColorsEditParam?
    fun saveNewSplitColorBmp(layerId: String, bitmap: Bitmap, finishBlock: () -> Unit)
    /**
     * needSaveParam defaults to true, so saveParamEdit(id) is a valid call.
     */
    fun saveParamEdit(layerId: String, needSaveParam: Boolean = true)
    fun setEditParamCallback(callback: IParamEditCallback)
    fun removeEditParamCallback(callback: IParamEditCallback)
    /**
     * Nullable, so callers must handle a layer that has no such bitmap.
     */
    fun getLayerP2_1BmpViaId(layerId: String): Bitmap?

    //记录p2.1数据方法
    fun saveEditParamsToJson(editPath: String, actionPath: String): Pair<String, String>?
    fun recoverEditParamsFromJson(editPath: String, actionPath: String)

    /**
     * Cancels by ActionType, so one layer can have each action type cancelled separately.
     */
    fun cancelBmpEdit(layerId: String, actionType: ActionType)

    fun clearLayerBmpForReplace(layerId: String)
    fun clearLayerEditParam(layerId: String)

    fun clearResForDefaultAction()
}
