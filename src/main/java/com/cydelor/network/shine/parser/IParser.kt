/*
 * Turns response text into a T of the given Type, also receiving the URL.
 */
package com.cydelor.network.shine.parser

import java.lang.reflect.Type

/**
 * 数据解析器
 */
interface IParser {
    fun <T> parse(url: String, data: String, type: Type): T
}
