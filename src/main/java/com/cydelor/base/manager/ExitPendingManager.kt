package com.cydelor.base.manager

import com.cydelor.store.extension.model.TemplateItem

/**
 * A make action that was interrupted when the user left (template and what to do with it), kept
 * until the preview is back.
 */
object ExitPendingManager {
    private var pendingTemplate: TemplateItem? = null
    private var pendingAction: Runnable? = null

    @JvmStatic fun hasPending(): Boolean = pendingTemplate != null || pendingAction != null
    @JvmStatic fun setPendingTemplate(template: TemplateItem?) { pendingTemplate = template }
    @JvmStatic fun setPendingAction(action: Runnable?) { pendingAction = action }
}
