package com.calnonex.component.melleza.bean

import com.calnonex.component.base.component.static_edit.icellview.ITypeface

/** A font an AE text layer of layout.json uses: its name, file, the font resource and its place. */
class AeFont : ITypeface {
    override var name: String? = null
    override var path: String? = null
    var typeface: String? = null
    var index: Int = 0
}
