// Stand-in for the native face animation encoder's listener (com.cydelor.faceanimtool.encoder).
package com.cydelor.faceanimtool.encoder

interface AnimateBlendListener {
    fun onSuccess()

    fun onError(code: Int, errorMsg: String)

    fun onProgressUpdate(progress: Float, current: Int, total: Int)
}
