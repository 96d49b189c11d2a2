/*
 * When the module app is initialized, a new BlurComponent is registered on the shared
 * ComponentFactory instance; module data setup does nothing.
 */
package com.calnonex.component.blur

import android.app.Application

import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ModuleApp

class BlurApplication : Application(), ModuleApp {

    override fun initModuleData(application: Application) {
    }

    override fun initModuleApp(application: Application) {
        ComponentFactory.instance.let {
            val component: BlurComponent = BlurComponent()
            // Each call replaces whatever blurComponent the factory held with a fresh instance.
            it.blurComponent = component
        }
    }
}
