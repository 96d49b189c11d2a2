package com.calnonex.component.base.component.stroke

/**
 * Reports of the outline (stroke) component.
 */
interface IStrokeCallback
