package aicallback

import com.cydelor.ai.swapface.SwapFaceUrl

/** Result of a face swap job started from the template editor. */
interface ExportCallback {
    fun onFinish(path: String?, maskUrl: SwapFaceUrl) {}
    fun onFailure(code: Int, msg: String?)
    fun onMaskFailed(maskUrl: SwapFaceUrl)
}
