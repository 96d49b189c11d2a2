package com.calnonex.component.base.component.text

/**
 * Supplies text textures to the dynamic text component.
 */
interface ITextureDelegate
