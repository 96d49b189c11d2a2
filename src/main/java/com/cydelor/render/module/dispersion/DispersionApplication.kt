/*
 * Registers the dispersion module when the app starts: onCreate stores a new DispersionComponent
 * in the shared ComponentFactory instance through initModuleApp. initModuleData only writes a
 * debug log line.
 */
package com.cydelor.render.module.dispersion

import android.app.Application
import android.util.Log
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

class DispersionApplication : Application(),ComponentModule{
    private val TAG = "DispersionApplication"

    override fun initModuleApp(application: Application) {
        // Any code that reads dispersionComponent from the factory afterwards gets this instance.
        ComponentFactory.instance.dispersionComponent = DispersionComponent()
    }

    fun initModuleData(application: Application) {
        Log.d(TAG, "init Dispersion data")
    }

    override fun onCreate() {
        super.onCreate()
        initModuleApp(this)
        initModuleData(this)
        initModuleApp(this)
        ComponentFactory.instance.beautyComponent.toString()
    }
}
