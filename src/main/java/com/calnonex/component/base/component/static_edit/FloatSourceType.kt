/*
 * Its ABOVE, BELOW and BOTH values pick one side of bg, or both, for floating-text preprocessing.
 */
package com.calnonex.component.base.component.static_edit

/**
 * 悬浮的文字处理在bg上方预处理还是在bg下方预处理
 */
enum class FloatSourceType {
    ABOVE, BELOW, BOTH
}
