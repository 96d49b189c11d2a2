/*
 * Gives each resource kind an integer code, numbered apart from CategoryType.
 */
package com.cydelor.store.extension.model

enum class ResType (val value: Int) {
    DYNAMIC (1),
    MV (2),
    STATIC (3),
    ;
}
