package com.cydelor.base.bean

/** A template of a template group list: its category and its charge tip (0 free). */
data class Template(
    var category: Int = 0,
    var tipType: Int = 0,
)
