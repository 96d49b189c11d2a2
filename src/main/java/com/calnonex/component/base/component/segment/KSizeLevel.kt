/*
 * Named ksize levels, each carrying its integer id: 0, 1, 5 or 9.
 */
package com.calnonex.component.base.component.segment

enum class KSizeLevel(val id: Int) {
    NONE(0),
    LOW(1),
    MIDDLE(5),
    HIGH(9)
}
