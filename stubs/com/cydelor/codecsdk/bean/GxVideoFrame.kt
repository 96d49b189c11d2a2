// Stand-in for the codec SDK's decoded frame (com.cydelor.codecsdk.bean.GxVideoFrame).
package com.cydelor.codecsdk.bean

/** A decoded video frame: I420 bytes (Y, then U, then V) of the given size. */
class GxVideoFrame(private val data: ByteArray, private val width: Int, private val height: Int) {
    fun getData(): ByteArray = data
    fun getWidth(): Int = width
    fun getHeight(): Int = height
}
