// Stand-in for the native image tool's scaler (com.cydelor.imagetool.ResizeTool): scales an I420
// picture (Y, then U, then V) to another size, nearest pixel, on the CPU.
package com.cydelor.imagetool

object ResizeTool {
    @JvmStatic
    fun resize(src: ByteArray, srcWidth: Int, srcHeight: Int, dst: ByteArray, dstWidth: Int, dstHeight: Int) {
        scalePlane(src, 0, srcWidth, srcHeight, dst, 0, dstWidth, dstHeight)
        val srcY = srcWidth * srcHeight
        val dstY = dstWidth * dstHeight
        val srcC = (srcWidth / 2) * (srcHeight / 2)
        val dstC = (dstWidth / 2) * (dstHeight / 2)
        scalePlane(src, srcY, srcWidth / 2, srcHeight / 2, dst, dstY, dstWidth / 2, dstHeight / 2)
        scalePlane(src, srcY + srcC, srcWidth / 2, srcHeight / 2, dst, dstY + dstC, dstWidth / 2, dstHeight / 2)
    }

    private fun scalePlane(src: ByteArray, srcOff: Int, sw: Int, sh: Int, dst: ByteArray, dstOff: Int, dw: Int, dh: Int) {
        if (sw == 0 || sh == 0) return
        for (y in 0 until dh) {
            val sy = y * sh / dh
            for (x in 0 until dw) {
                dst[dstOff + y * dw + x] = src[srcOff + sy * sw + x * sw / dw]
            }
        }
    }
}
