/*
 * Four logo positions, each carrying its lowercase location string, such as "left".
 */
package com.calnonex.component.base.component.text

/**
 * 动态贴纸两个logo的方位信息
 * */
enum class LogoDirectionEnum(val location: String) {
    LEFT("left"),
    RIGHT("right"),
    BOTTOM("bottom"),
    TOP("top")
}
