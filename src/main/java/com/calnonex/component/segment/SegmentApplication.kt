package com.calnonex.component.segment

import android.app.Application
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

/**
 * The segment module: puts its SegmentComponent into the factory.
 */
class SegmentApplication : Application(), ComponentModule {
    override fun initModuleApp(app: Application) {
        ComponentFactory.instance.segmentComponent = SegmentComponent()
    }
}
