/*
 * Registers a new MusicComponent in the shared ComponentFactory, both from onCreate when this
 * class is the Application and when a host calls initModuleApp itself.
 */
package com.cydelor.slideplayer.module.music

import android.app.Application
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

/**
 * Module Application of the background music component (EnumComponentType.MUSIC).
 */
class MusicApplication : Application(), ComponentModule {
    override fun onCreate() {
        super.onCreate()
        initModuleApp(this)
    }

    override fun initModuleApp(app: Application) {
        ComponentFactory.instance.musicComponent = MusicComponent()
    }
}
