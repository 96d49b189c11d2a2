/*
 * Maps progress from 0 to 1 onto the share dialog: the first phase fills 0 to 100 and the second
 * phase fills 90 to 100, so 0.5 gives 50 or 95.
 */
package com.cydelor.home.detail

/**
 * 水印进度监听器
 */
class WatermarkProgressListener(
    private val isSecondPhase: Boolean,
    private val activity: DetailVerticalAct
) : (Float) -> Unit {

    override fun invoke(progress: Float) {
        if (isSecondPhase) {
            activity.shareDialog?.setProgress((90 + progress * 100 / 10).toInt(), 0L)
        } else {
            activity.shareDialog?.setProgress((progress * 100).toInt(), 0L)
        }
    }
}
