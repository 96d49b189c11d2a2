/*
 * Default settings: logging disabled, with Shine as the log tag.
 */
package com.cydelor.network.shine.config

/**
 * 通用配置参数
 */
object ShineConfig {
    const val DEFAULT_LOG_ENABLE = false
    const val DEFAULT_LOG_TAG = "Shine"
}
