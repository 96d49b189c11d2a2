/*
 * Registers a ResComponent in the shared ComponentFactory when this Application starts, then logs
 * a data-initialization message.
 */
package com.calnonex.res.component

import android.app.Application
import android.util.Log
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

/**
 * 资源模块Application
 */
class ResApplication: Application(), ComponentModule {

    val TAG = "ResApplication"

    override fun initModuleApp(application: Application) {
        //资源组件实现类全路径: com.calnonex.res.component.ResComponent，继承自IResComponent
        ComponentFactory.instance.resComponent = ResComponent()
    }

    fun initModuleData(application: Application) {
        Log.d(TAG, "init Res data")
    }

    override fun onCreate() {
        super.onCreate()
        // Registration runs first, so resComponent is already set when initModuleData runs.
        initModuleApp(this)
        initModuleData(this)
    }
}
