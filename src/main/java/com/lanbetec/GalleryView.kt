/*
 * Defines the gallery's view side. By default jumpToEditPage calls handlePickIntent, which has the
 * given presenter parse the intent into a PickResult and hands it to onPickResult.
 */
package com.lanbetec

import android.content.Intent

interface GalleryView{
    fun onIntentReceived(intent: Intent)
    fun updateGalleryView()
    /**
     * 设置进度条是否显示
     */
    fun setProgressVisible(isVisible: Boolean)
    fun requestPathAsync(path: String, callback: (String) -> Unit)
    fun onPickResult(pickResult: PickResult)
    fun jumpToEditPage(iGalleryOpt: GalleryPresenterView, intent: Intent? = null) = handlePickIntent(iGalleryOpt, intent)
    fun showLoadingDialog()
    fun hideLoadingDialog()

    fun handlePickIntent(iGalleryOpt: GalleryPresenterView, intent: Intent?) {
        val pickResult = iGalleryOpt.parseIntent(intent)
        onPickResult(pickResult)
    }
}
