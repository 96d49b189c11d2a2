package com.calnonex.component.base.component.player

/**
 * The video template player module.
 */
interface IPlayerComponent
