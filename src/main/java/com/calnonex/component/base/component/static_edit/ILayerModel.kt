package com.calnonex.component.base.component.static_edit

/**
 * A media layer of a template as the editor lists it.
 */
interface ILayerModel
