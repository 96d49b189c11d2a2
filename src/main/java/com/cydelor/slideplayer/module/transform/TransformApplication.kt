package com.cydelor.slideplayer.module.transform

import android.app.Application
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

/**
 * Module Application of the transform component (EnumComponentType.TRANSFORM), which hands a
 * template's edited photos and music to the video player.
 */
class TransformApplication : Application(), ComponentModule {
    override fun onCreate() {
        super.onCreate()
        initModuleApp(this)
    }

    override fun initModuleApp(app: Application) {
        ComponentFactory.instance.transformComponent = TransformComponent(app)
    }
}
