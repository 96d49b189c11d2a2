package defaults

import com.calnonex.component.base.component.player.IPlayerComponent
import com.calnonex.component.base.component.player.IPlayerManager

/**
 * The factory's player component while no player module is registered: it has no player.
 */
class PlayerComponentStub : IPlayerComponent {
    override fun newPlayerManager(): IPlayerManager? = null
}
