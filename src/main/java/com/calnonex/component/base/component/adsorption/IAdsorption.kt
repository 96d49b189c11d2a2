package com.calnonex.component.base.component.adsorption

/**
 * A movable view that snaps to the guide lines of its container.
 */
interface IAdsorption
