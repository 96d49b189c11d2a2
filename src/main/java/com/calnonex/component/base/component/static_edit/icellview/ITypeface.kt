package com.calnonex.component.base.component.static_edit.icellview

/**
 * A font a template's text layers use: its name and file.
 */
interface ITypeface {
    var name: String?
    var path: String?
}
