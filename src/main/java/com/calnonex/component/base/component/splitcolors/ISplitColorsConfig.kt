package com.calnonex.component.base.component.splitcolors

/**
 * Saved set-up of the split-colours component, handed to saveResultListener.
 */
interface ISplitColorsConfig
