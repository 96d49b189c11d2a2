/*
 * Closed set of ad view sizes; toString reports the label and dimensions.
 */
package com.cydelor.plutussdk.channel

sealed class AdViewSize(val width: Int, val height: Int, private val desc: String) {
    /**
     * Adaptive size banner
     */
    class AdaptiveSize(width: Int = -1, height: Int = -1) : AdViewSize(width, height, "Adaptive")

    /**
     * Fixed at 300 by 250, unlike AdaptiveSize, which defaults both to -1.
     */
    class RectangleSize : AdViewSize(300, 250, "Rectangle")

    override fun toString(): String {
        return "AdViewSize(desc:$desc,size:[$width,$height])"
    }
}
