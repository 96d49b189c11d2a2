package com.calnonex.component.base.component.text

/**
 * A dynamic text layer of a template as the editor lists it.
 */
interface IDyTextLayerData
