/*
 * Extension helpers deriving identifiers and display names for template groups and items; item
 * names are localized through CountryCodeStore.
 */
package com.cydelor.base

import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.common.utils.GroupNameUtils

fun TemplateGroup.getNormalizedShowName(): String {
    return  GroupNameUtils.normalize(showName, false)
}
fun TemplateItem.getIdentifier(): String {
        // For example, group a and file b give a_b.
        return "${groupName}_$fileName"
    }
fun TemplateItem.identifier(): String = getIdentifier()
fun TemplateItem.getShowName(): String? {
        val locateShowName = CountryCodeStore.getLocalizedText(resShowName)
        // getLocalizedText returns its input when nothing matches, so this branch runs only when
        // resShowName itself is null or empty.
        if (locateShowName.isNullOrEmpty()) {
            return GroupNameUtils.parseShowName(resShowName)
        }
        return locateShowName
    }
fun TemplateGroup.isBannerGroup(): Boolean {
        return getNormalizedShowName() == "AIBanner"
    }
