package com.calnonex.component.base

/**
 * The layer the user selected in a template: its id and its view type (CellTypeEnum.viewType).
 */
class LayerData(private val id: String, private val type: String) {
    fun getId(): String = id

    fun getType(): String = type
}
