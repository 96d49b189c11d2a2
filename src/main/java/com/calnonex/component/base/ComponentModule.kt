/*
 * Defines the hook each module uses to set itself up against the Application, plus a static
 * registry that records component types and collects their string values as keys.
 */
package com.calnonex.component.base

import android.app.Application

/**
 * 集成 SDK 模块的具备初始化框架
 */
interface ComponentModule {

    /**
     * 初始化 Application
     */
    fun initModuleApp(app: Application)

    companion object {
        /**
         * The class names of the registered module Applications (see ModuleRegistry).
         */
        @JvmStatic
        fun getComponentKeys(): Set<String> = ModuleRegistry.getComponentKeys()
    }

    class ModuleRegistry {
        companion object {
            private val componentTypes = mutableListOf<EnumComponentType>()
            private val componentKeys: MutableSet<String> = mutableSetOf()

            /**
             * Repeated registrations stay in the type list but collapse in the key set, because
             * keys are stored in a set.
             */
            fun registerComponentTypes(vararg componentType: EnumComponentType) {
                componentTypes.addAll(componentType)
                componentType.forEach {
                    componentKeys.add(it.value)
                }
            }

            /**
             * Returns the live mutable set behind a read-only type, so later registrations show up
             * in a set that was already returned.
             */
            fun getComponentKeys(): Set<String> {
                return componentKeys
            }
        }
    }

}
