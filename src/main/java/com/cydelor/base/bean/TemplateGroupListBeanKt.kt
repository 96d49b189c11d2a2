/*
 * Classifies templates by comparing an integer category or tipType with fixed codes. The Template
 * extensions delegate to the Int-based checks, so both paths share the same constants.
 */
@file:JvmName("TemplateGroupListBeanKt")

package com.cydelor.base.bean

const val TEMPLATE_FOR_FREE = 0
const val TEMPLATE_CATEGORY_MV = 100

fun Template.isFree() = tipType == TEMPLATE_FOR_FREE

fun isAiFace(category: Int): Boolean {
    // Returns true for each listed code and for whatever isAigcDriven or isAigcRoop accepts, so
    // editing those two also changes this result.
    return category == 104 || category == 106 || category == 103 || category == 105 || isAigcDriven(category) || isAigcRoop(category)
            || category == 108 || category == 109 || category == 130 || category == 111 || category == 1800
}

fun isAigcDriven(category: Int): Boolean {
    return category == 110
}

fun isAigcRoop(category: Int): Boolean {
    return category == 501
}

fun isMultiFace(category: Int): Boolean {
    return category == 105
}

fun isAiVideo(category: Int): Boolean {
    return category == 1414
}

fun isMv(category: Int): Boolean {
    return category == TEMPLATE_CATEGORY_MV
}

fun Template.isMv() = isMv(category)
