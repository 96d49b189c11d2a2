package com.calnonex.component.base.component.text

/**
 * An AE text layer of a template as the editor lists it.
 */
interface IAeTextLayerData
