package com.calnonex.component.base.component.static_edit.icellview

import android.os.Parcelable

interface IProperty : Parcelable {
    /**
     * style: string box_type=fixed_h: "fix width" box_type=fixed #默认 flexible #自适应大小
     * font : string,
     * font_size : float,
     * text : string,
     * tracking : float, #letter space,
     * leading : float,
     * font_color : string,
     * stroke_size : float, #for outline
     * stroke_color : string,
     * shadow_offset : float,
     * shadow_color : string,
     * opacity : float,
     * typeface : string, #字体存放的uri, 保证下载到设备这个路径内
     * gravity : string, #center or justify or left or right
     */

    var text: String
    var font_size: Float
    var font: String
    var lineHeight: Float
    /**
     * leading, the colors, sizes and style are read-only; text, font_size, font, lineHeight and
     * tracking can change.
     */
    val leading: Float
    var tracking: Float
    val font_color: String
    val stroke_size: Float
    val stroke_color: String
    val shadow_offset: Float
    val shadow_color: String
    val opacity: Float
    val typeface: String
    val gravity: String
    val style: String
    /**
     * Returns IProperty, not the implementing type.
     */
    fun copy(): IProperty
}
