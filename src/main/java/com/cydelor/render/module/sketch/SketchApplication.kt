/*
 * Registers a fresh SketchComponent in the shared ComponentFactory instance when the application
 * is created, then logs that its data setup ran, in that order.
 */
package com.cydelor.render.module.sketch

import android.app.Application
import android.util.Log
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

class SketchApplication : Application(), ComponentModule {
    val TAG = "SketchApplication"
    override fun initModuleApp(application: Application) {
        ComponentFactory.instance.sketchComponent = SketchComponent()
    }
    fun initModuleData(application: Application) {
        Log.d(TAG, "init Sketch data")
    }

    override fun onCreate() {
        super.onCreate()
        initModuleApp(this)
        initModuleData(this)
    }
}
