package com.calnonex.component.base.component.player

/**
 * Preview and export of a video template; implemented by the slide player's PlayerManager.
 */
interface IPlayerManager
