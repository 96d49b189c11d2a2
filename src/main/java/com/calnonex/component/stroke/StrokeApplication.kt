package com.calnonex.component.stroke

import android.app.Application

import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ModuleApp

class StrokeApplication : Application(), ModuleApp {

    override fun initModuleData(application: Application) {
    }

    /**
     * Registers a new StrokeComponent with the shared factory; initModuleData does nothing here.
     */
    override fun initModuleApp(application: Application) {
        ComponentFactory.instance.let {
            val component: StrokeComponent = StrokeComponent()
            it.strokeComponent = component
        }
    }
}
