/*
 * Registers a new BeautyComponent in the shared ComponentFactory when the application starts, then
 * logs a data-initialization message; onCreate runs these two steps in that order.
 */
package com.cydelor.render.module.beauty

import android.app.Application
import android.util.Log
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

class BeautyApplication : Application(), ComponentModule {
    val TAG = "BeautyApplication"

    override fun onCreate() {
        super.onCreate()
        initModuleApp(this)
        initModuleData(this)
    }

    override fun initModuleApp(application: Application) {
        ComponentFactory.instance.beautyComponent = BeautyComponent()
    }

    fun initModuleData(application: Application) {
        Log.d(TAG, "init Beauty data")
    }
}
