package com.calnonex.component.base.component

/**
 * A view that shows one layer of a template (image cell, text ...).
 */
interface ILayerCellView
