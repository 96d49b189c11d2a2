package com.calnonex.component.base.component.stroke

/**
 * Outline styles of a cut-out: none, the default line, and the textured styles S01-S03.
 */
enum class StrokeType {
    NONE,
    DEFAULT,
    S01,
    S02,
    S03
}
