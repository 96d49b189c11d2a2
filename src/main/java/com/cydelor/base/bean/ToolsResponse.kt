/*
 * Raw c/d/m envelope carrying AiToolData, without the Response base.
 */
package com.cydelor.base.bean

data class ToolsResponse(
    val c: Int,
    val d: AiToolData,
    val m: String
)
