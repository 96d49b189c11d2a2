package com.calnonex.component.base.component.stroke

/**
 * Set-up of the outline (stroke) component.
 */
interface IStrokeConfig
