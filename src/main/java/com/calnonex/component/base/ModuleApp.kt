package com.calnonex.component.base

import android.app.Application

/**
 * A module Application that also initialises its data.
 */
interface ModuleApp : ComponentModule {
    fun initModuleData(application: Application)
}
