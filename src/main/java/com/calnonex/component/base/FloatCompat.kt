package com.calnonex.component.base

import kotlin.math.abs

/** Ratios computed in different ways (9f / 16, 0.5625f) compare equal within a small tolerance. */
fun Float.equalCompat(other: Float): Boolean = abs(this - other) < 0.001f
