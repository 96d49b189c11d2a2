package com.calnonex.component.base

/**
 * Common type of the callbacks the edit components report to; each component casts it to its own
 * callback interface.
 */
interface BaseCallback
