/*
 * Startup hook for the retro module: puts a new RetroComponent into the shared ComponentFactory
 * instance, then logs a Retro data-init message.
 */
package com.cydelor.render.module.retro

import android.app.Application
import android.util.Log
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

class RetroApplication : Application(), ComponentModule {

    val TAG = "RetroApplication"
    override fun onCreate() {
        super.onCreate()
        initModuleApp(this)
        initModuleData(this)
    }

    override fun initModuleApp(application: Application) {
        // The assignment overwrites whatever retroComponent the factory held before.
        ComponentFactory.instance.retroComponent = RetroComponent()
    }

    fun initModuleData(application: Application) {
        Log.d(TAG, "init Retro data")
    }


}
