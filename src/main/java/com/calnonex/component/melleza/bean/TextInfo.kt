package com.calnonex.component.melleza.bean

import com.calnonex.component.base.component.static_edit.icellview.ITextInfo

/**
 * The text of a text layer, as layout.json gives it.
 */
class TextInfo(private val text: String = "", private val effect: String = "", private val font_name: String = "") : ITextInfo {
    override fun getText(): String = text

    override fun getEffect(): String = effect

    override fun getFont_name(): String = font_name
}
