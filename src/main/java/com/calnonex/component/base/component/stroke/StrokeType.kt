package com.calnonex.component.base.component.stroke

/**
 * Outline styles of a cut-out: none, the default line, and the textured styles S01-S03.
 */
enum class StrokeType {
    NONE,
    DEFAULT,
    S01,
    S02,
    S03;

    /** The number a stroke result keeps the style by (NONE 0, DEFAULT 1, S01 2, ...). */
    val value: Int get() = ordinal
}
