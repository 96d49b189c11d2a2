package com.calnonex.component.base.component.inpaint

/**
 * Reports of the inpaint (object removal) component.
 */
interface IInpaintCallback
