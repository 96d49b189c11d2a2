package com.calnonex.component.melleza.bean

/**
 * The kinds of layer references in layout.json.
 */
object RefType {
    const val REF_IMAGE = "image"
    const val REF_SEGMENT = "segment"
    const val REF_TRANSITION = "transition"
}
