package com.cydelor.base.component

import com.cydelor.base.bean.StaticElement
import com.cydelor.store.extension.model.TemplateItem

/** A template's automatic effect task: the template and the slots the user filled. */
data class TaskInfo(
    var templateItem: TemplateItem?,
    var elements: ArrayList<StaticElement>?
)
