package com.cydelor.slideplayer.module.player

import com.calnonex.component.base.component.player.IPlayerComponent
import com.calnonex.component.base.component.player.IPlayerManager

/**
 * The player module: each preview gets a new PlayerManager.
 */
class PlayerComponent : IPlayerComponent {
    override fun newPlayerManager(): IPlayerManager = PlayerManager()
}
