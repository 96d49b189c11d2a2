/*
 * Registers a new PlayerComponent in the shared ComponentFactory, both from onCreate when this
 * class is the Application and when a host calls initModuleApp itself.
 */
package com.cydelor.slideplayer.module.player

import android.app.Application
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

/**
 * Module Application of the video template player (EnumComponentType.SAVE_PREVIEW).
 */
class PlayerApplication : Application(), ComponentModule {
    override fun onCreate() {
        super.onCreate()
        initModuleApp(this)
    }

    override fun initModuleApp(app: Application) {
        ComponentFactory.instance.playerComponent = PlayerComponent()
    }
}
