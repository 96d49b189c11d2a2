package com.calnonex.component.base.component.static_edit

/**
 * Size of one media layer of a template: its id and width and height.
 */
class LayerRatiosSize(val layerId: String, val width: Int, val height: Int)
