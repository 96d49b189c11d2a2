/*
 * Mutable, Parcelable description of one text layer: its content, effect and font paths, timing,
 * size within a parent, matrix and rotation, shadow and stroke style, and an attached logo. It
 * declares the same properties as IDynamicTextConfig, yet neither type extends the other, so
 * moving values between them means copying each field.
 */
package com.calnonex.component.base.component.text

import android.graphics.PointF
import android.os.Parcelable

import com.calnonex.component.base.component.ILayerElement

interface IAeTextConfig : ILayerElement, Parcelable {
    var isFromEditor: Boolean
    var text: String
    var isOldMyStory: Boolean
    var needDecrypt: Boolean
    var effectName: String
    var effectPath: String
    var isNeedUpdateMediaInfo: Boolean
    var texture: String
    var path: String
    var parentWidth: Int
    var parentHeight: Int
    var textSize: Float
    var engineTextSize: Float
    var boxSize: PointF
    var startTime: Long
    var duration: Long
    var textAlignment: String
    var textColor: String
    var textFont: String
    var textFontPath: String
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
    var textGroupIndex: String
    var logoGroupIndex: String
    var logoPath: String
    var logoJsonPath: String
    var logoEnginePath: String
    var logoLocation: String
    var logoScale: Float
    /**
     * centerPointF is the only nullable property here, so readers must handle a missing center.
     */
    var centerPointF: PointF?
    override fun clone(): IAeTextConfig

}
