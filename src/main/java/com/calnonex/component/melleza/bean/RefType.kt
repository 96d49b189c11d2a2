package com.calnonex.component.melleza.bean

/**
 * The kinds of layer references in layout.json.
 */
enum class RefType(val string: String) {
    REF_IMAGE("image"),
    REF_SEGMENT("segment"),
    REF_TRANSITION("transition")
}
