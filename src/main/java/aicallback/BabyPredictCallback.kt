package aicallback

/** Result of a baby prediction job started from the template editor. */
interface BabyPredictCallback {
    fun onUploadFailed(url: String)
    fun onFailure(code: Int, msg: String?)
    fun onFinish(path: String?, url: String) {}
}
