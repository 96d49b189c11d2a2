/*
 * Registers a new MakeupComponent with the shared ComponentFactory when the application is
 * created, then logs a data-init message.
 */
package com.cydelor.render.module.makeup

import android.app.Application
import android.util.Log
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

class MakeupApplication : Application(), ComponentModule {

    val TAG = "MakeupApplication"

    override fun onCreate() {
        super.onCreate()
        initModuleApp(this)
        initModuleData(this)
    }

    override fun initModuleApp(application: Application) {
        // Each call assigns a fresh instance, replacing whatever component the factory held
        // before.
        ComponentFactory.instance.makeupComponent = MakeupComponent()
    }

    fun initModuleData(application: Application) {
        Log.d(TAG, "init Makeup data")
    }

}
