package defaults

import com.calnonex.component.base.component.player.IPlayerComponent

/**
 * The factory's player component while no player module is registered.
 */
class PlayerComponentStub : IPlayerComponent
