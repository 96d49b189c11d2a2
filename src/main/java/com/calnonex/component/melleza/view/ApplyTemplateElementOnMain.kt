/*
 * Suspending wrapper that applies a template element on the main thread and resumes the caller
 * only after it finishes.
 */
package com.calnonex.component.melleza.view

import com.calnonex.component.base.component.static_edit.IStaticElement

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StaticModelRootView.applyTemplateElementOnMain(
    staticElement: IStaticElement,
    fontFamily: Pair<String, String>,
    path: String
) {
    withContext(Dispatchers.Main) {
        applyTemplateElement(staticElement, fontFamily, path)
    }
}
