/*
 * On creation, registers a new NeonComponent with the shared ComponentFactory instance and then
 * logs that Neon data is initializing.
 */
package com.cydelor.render.module.neon

import android.app.Application
import android.util.Log
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

class NeonApplication : Application(), ComponentModule {

    val TAG = "NeonApplication"
    override fun onCreate() {
        super.onCreate()
        // Registration runs first, so the factory holds the component before initModuleData logs.
        initModuleApp(this)
        initModuleData(this)
    }

    override fun initModuleApp(application: Application) {
        ComponentFactory.instance.neonComponent = NeonComponent()
    }

    fun initModuleData(application: Application) {
        Log.d(TAG, "init Neon data")
    }

}
