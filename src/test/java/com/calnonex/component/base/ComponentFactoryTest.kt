package com.calnonex.component.base

import android.app.Application
import app.melleza.EmptyMelleZaComponent
import com.calnonex.component.blur.BlurComponent
import defaults.BlurComponentStub
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComponentFactoryTest {

    @Test
    fun registeredModulesPutTheirComponentsIntoTheFactory() {
        val app = RuntimeEnvironment.getApplication()
        val factory = ComponentFactory.getInstance()
        factory.initFactory(app)
        assertTrue(factory.isInitialized())
        factory.blurComponent = null
        assertTrue(factory.blurComponent is BlurComponentStub)

        ComponentModule.ModuleRegistry.registerComponentTypes(EnumComponentType.BLUR, EnumComponentType.TEST)
        // what the program's start does with the registered keys: modules that are not in the
        // build are skipped
        for (name in ComponentModule.getComponentKeys()) {
            val module = try {
                Class.forName(name).newInstance() as ComponentModule
            } catch (e: ClassNotFoundException) {
                continue
            }
            module.initModuleApp(app)
        }
        assertTrue(factory.blurComponent is BlurComponent)
        assertTrue(factory.melleZaComponent is EmptyMelleZaComponent)
        assertSame(factory, ComponentFactory.instance)
    }
}
