package com.calnonex.component.melleza

import android.app.Application
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

/**
 * The static template module: puts its MelleZaComponent into the factory.
 */
class MelleZaApplication : Application(), ComponentModule {
    override fun initModuleApp(app: Application) {
        ComponentFactory.instance.melleZaComponent = MelleZaComponent()
    }
}
