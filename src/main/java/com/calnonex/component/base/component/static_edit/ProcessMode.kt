/*
 * Two processing modes, each carrying its lowercase string form, "strict" or "loose".
 */
package com.calnonex.component.base.component.static_edit

enum class ProcessMode(val mode: String) {
    STRICT("strict"),

    LOOSE("loose")
}
