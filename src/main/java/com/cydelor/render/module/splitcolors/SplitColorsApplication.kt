/*
 * Installs a new SplitColorsComponent into the shared ComponentFactory instance when the
 * Application is created, then logs a data-init message. Because this happens in onCreate, the
 * component is set up before any activity can read it from the factory.
 */
package com.cydelor.render.module.splitcolors

import android.app.Application
import android.util.Log
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

class SplitColorsApplication : Application(), ComponentModule {
    val TAG = "FilterApplication"
    override fun initModuleApp(application: Application) {
        ComponentFactory.instance.splitColorsComponent = SplitColorsComponent()
    }

    fun initModuleData(application: Application) {
        Log.d(TAG, "init Filter data")
    }

    override fun onCreate() {
        super.onCreate()
        initModuleApp(this)
        initModuleData(this)
    }

}
