/*
 * On startup, stores a new MultiexpComponent in the shared ComponentFactory instance, then logs a
 * data-init message; no other state is kept.
 */
package com.cydelor.render.module.multiexp

import android.app.Application
import android.util.Log
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

class MultiexpApplication : Application(), ComponentModule {

    val TAG = "FilterApplication"
    override fun onCreate() {
        super.onCreate()
        initModuleApp(this)
        initModuleData(this)
    }

    override fun initModuleApp(application: Application) {
        // Each call replaces any component already held in that factory field.
        ComponentFactory.instance.multiExpComponent = MultiexpComponent()
    }

    fun initModuleData(application: Application) {
        Log.d(TAG, "init Filter data")
    }


}
