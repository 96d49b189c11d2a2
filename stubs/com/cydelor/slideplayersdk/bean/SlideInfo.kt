// Stand-in for the slide player SDK's description of a loaded slide (com.cydelor.slideplayersdk.bean.SlideInfo).
package com.cydelor.slideplayersdk.bean

/** Size and length (ms) of a loaded slide, and the layer ids registered per engine type. */
class SlideInfo(
    private val width: Int,
    private val height: Int,
    private val duration: Long,
    private val layerIds: Map<Int, List<Int>>
) {
    fun getWidth(): Int = width
    fun getHeight(): Int = height
    fun getDuration(): Long = duration
    fun getLayerIds(engineType: Int): List<Int>? = layerIds[engineType]
}
