package com.cydelor.plutussdk.channel

/**
 * value counts the corners clockwise from top-left: 0 top-left, 1 top-right, 2 bottom-right, 3
 * bottom-left.
 */
enum class AdChoicesPlacement(val value: Int) {

    /** Top-left corner.  */
    TOP_LEFT(0),

    /** Top-right corner.  */
    TOP_RIGHT(1),

    /** Bottom-right corner.  */
    BOTTOM_RIGHT(2),

    /** Bottom-left corner.  */
    BOTTOM_LEFT(3);
}
