/*
 * Wraps a c/d/m/t response and reads its template list from d.list.
 */
package com.cydelor.base.bean

data class TemplateGroupListBean(
    val c: Int,
    val d: D,
    val m: Any,
    val t: String
){
    fun getTemplateList(): List<Template>? {
        return d.list
    }
}
