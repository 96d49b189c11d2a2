/*
 * A template group counts as small when subscriptTypeHot equals 1.
 */
package com.cydelor.home.main.adapter

import com.cydelor.store.extension.model.TemplateGroup

internal fun TemplateGroup.isSmallGroup(): Boolean {
    return subscriptTypeHot == 1
}
