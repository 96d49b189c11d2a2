package com.calnonex.component.base

import app.melleza.EmptyMelleZaComponent
import com.calnonex.component.blur.BlurComponent
import com.calnonex.component.melleza.MelleZaComponent
import com.calnonex.component.segment.SegmentComponent
import defaults.BlurComponentStub
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs under the app's own Application: its start registers the module Applications. */
@RunWith(RobolectricTestRunner::class)
class ComponentFactoryTest {

    @Test
    fun registeredModulesPutTheirComponentsIntoTheFactory() {
        val factory = ComponentFactory.instance
        assertTrue(factory.isInitialized())
        assertTrue(factory.blurComponent is BlurComponent)
        assertTrue(factory.melleZaComponent is MelleZaComponent)
        assertTrue(factory.segmentComponent is SegmentComponent)

        // a module that is not in the build leaves the factory's do-nothing fallback
        factory.blurComponent = null
        factory.melleZaComponent = null
        assertTrue(factory.blurComponent is BlurComponentStub)
        assertTrue(factory.melleZaComponent is EmptyMelleZaComponent)
    }
}
