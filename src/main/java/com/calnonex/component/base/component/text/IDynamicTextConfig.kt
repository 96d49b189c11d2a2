/*
 * Parcelable, fully mutable text-layer settings that also take part in ILayerElement. clone is
 * narrowed to return IDynamicTextConfig, so copies keep this type without a cast.
 */
package com.calnonex.component.base.component.text

import android.graphics.PointF
import android.os.Parcelable

import com.calnonex.component.base.component.ILayerElement

/**
 * 动态贴纸文字的数据
 * */
interface IDynamicTextConfig : ILayerElement, Parcelable {
    var isFromEditor: Boolean
    var text: String
    var isOldMyStory: Boolean
    var needDecrypt: Boolean
    var effectName: String
    var effectPath: String
    var isNeedUpdateMediaInfo: Boolean
    var texture: String
    var path :String
    var parentWidth: Int
    var parentHeight: Int
    var textSize : Float
    var engineTextSize : Float
    /**
     * PointF is mutable, so changing a PointF read from boxSize may alter the stored value unless
     * the getter returns a copy.
     */
    var boxSize : PointF
    var startTime : Long
    var duration : Long
    var textAlignment: String
    var textColor: String
    var textFont: String
    var textFontPath: String
    /**
     * textMatrixValue is a FloatArray, so a caller that keeps the array can still change it after
     * assignment unless the implementer copies it.
     */
    var textMatrixValue: FloatArray
    var textRotation: Float
    var textLetterSpacing: Float
    var textLineSpacing: Float
    var textShadowColor: String
    var textShadowDx: Float
    var textShadowDy: Float
    var textShadowRadius: Float
    var textPaintStyle: String
    var textWidth: Int
    var textStrokeWidth: Float
    var useEffectInfo: Boolean
    var textGroupIndex :String
    var logoGroupIndex :String
    var logoPath :String
    var logoJsonPath :String
    var logoEnginePath :String
    var logoLocation :String
    var logoScale :Float
    var centerPointF:PointF?
    override fun clone() : IDynamicTextConfig
    }
