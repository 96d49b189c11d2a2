package com.cydelor.base

import com.cydelor.store.extension.model.TemplateItem

/** The title shown over a template's preview: its localized name. */
fun getTemplateTitle(item: TemplateItem): String? = item.getShowName()
