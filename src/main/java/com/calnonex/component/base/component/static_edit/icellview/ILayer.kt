package com.calnonex.component.base.component.static_edit.icellview

/**
 * One layer of a template, as the template json gives it.
 */
interface ILayer {
    fun getId(): String
    fun getType(): String

    /** Start of the layer in the template's timeline, in ms (0 for a layer shown from the start). */
    fun getStart(): Long = 0L
}
