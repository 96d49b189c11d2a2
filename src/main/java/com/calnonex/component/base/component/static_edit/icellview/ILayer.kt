package com.calnonex.component.base.component.static_edit.icellview

/**
 * One layer of a template, as the template json gives it.
 */
interface ILayer {
    fun getId(): String
    fun getType(): String
}
