/*
 * Job states, each with its status string; FAILED maps to "fail" and CANCELED to "cancel".
 */
package com.cydelor.ai.constants

enum class JobStatus(val state:String) {
    /**
     * 运行中
     */
    DOING("doing"),

    /**
     * 成功
     */
    SUCCESS("success"),

    /**
     * 失败
     */
    FAILED("fail"),

    /**
     * 取消
     */
    CANCELED("cancel"),
}
