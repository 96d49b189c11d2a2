package com.calnonex.component.base.component.player

/**
 * The video template player module: hands out a new player for each preview.
 */
interface IPlayerComponent {
    fun newPlayerManager(): IPlayerManager?
}
