/*
 * Gives each template category the integer code that TemplateExtra.category stores.
 */
package com.cydelor.store.extension.model

enum class CategoryType (val value: Int) {
    MV (100),
    DYNAMIC (98),
    DYNAMIC_MULTIPLE (97),
    STATIC (80),
}
