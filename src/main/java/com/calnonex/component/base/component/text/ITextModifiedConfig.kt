/*
 * Six Boolean flags, one per text attribute, each marking whether that attribute has been edited.
 * The type is Parcelable so it can travel with the text data.
 */
package com.calnonex.component.base.component.text

import android.os.Parcelable

/**
 * 动态贴纸文字的数据是否编辑
 * */
interface ITextModifiedConfig : Parcelable {
    var textAlignment: Boolean
    var textColor: Boolean
    var textFont: Boolean
    var textSize: Boolean
    var textLetterSpace: Boolean
    var textLineSpace: Boolean
}
