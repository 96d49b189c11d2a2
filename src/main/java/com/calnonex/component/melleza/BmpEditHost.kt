package com.calnonex.component.melleza

import com.calnonex.component.base.component.edit.AbsBmpEdit

/** The bitmap edits (filter, segment, style transfer, bokeh, stroke, ...) a static template's layers run through. */
interface BmpEditHost {
    val bmpEdit: AbsBmpEdit
}
