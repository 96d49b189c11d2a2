/*
 * On application start, registers a new FilterComponent as the filter component of the shared
 * ComponentFactory instance, and only then logs a debug line for the data step.
 */
package com.cydelor.render.module.filter

import android.app.Application
import android.util.Log
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

class FilterApplication: Application(), ComponentModule{
    val TAG = "FilterApplication"
    override fun onCreate() {
        super.onCreate()
        initModuleApp(this)
        initModuleData(this)
    }


    override fun initModuleApp(application: Application) {
        ComponentFactory.instance.filterComponent = FilterComponent()
    }

    fun initModuleData(application: Application) {
        Log.d(TAG, "init Filter data")
    }
}
