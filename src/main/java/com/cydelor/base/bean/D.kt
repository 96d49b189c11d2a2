package com.cydelor.base.bean

/** The payload ("d") of a template group list answer. */
data class D(
    val list: List<Template>? = null,
)
