package com.calnonex.component.melleza.view

/** Where a layer's picture was moved and how much it was scaled, to restore it. */
data class CellTransformState(val translateX: Float, val translateY: Float, val scale: Float)
