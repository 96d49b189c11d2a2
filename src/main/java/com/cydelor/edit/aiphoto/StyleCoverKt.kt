package com.cydelor.edit.aiphoto

import com.cydelor.store.extension.model.TemplateItem

/**
 * Extension property for TemplateItem to get the cover URL, which is its icon URL.
 */
val TemplateItem.styleCover: String?
    get() {
        // Returns iconUrl unchanged, with no fallback.
        return iconUrl
    }
