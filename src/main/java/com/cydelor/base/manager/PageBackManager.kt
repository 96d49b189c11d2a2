package com.cydelor.base.manager

/**
 * How the user left the screens after the template preview, so the preview can tell on its
 * return where it came back from and whether it should close as well.
 */
object PageBackManager {
    /** 1: the preview was closed on the way back; 2: a normal back from the preview. */
    private var backType = 0
    private var exitDetail = false
    private var detailPaused = false
    private var detailResumed = false

    @JvmStatic fun setBackType(type: Int) { backType = type }
    @JvmStatic fun getBackType(): Int = backType
    /** The screen that the user came back from to the preview, e.g. "GalleryActivity", as the screens leave it in AppState. */
    @JvmStatic fun getBackFrom(): String? = AppState.localPath
    @JvmStatic fun setBackFrom(page: String?) { AppState.localPath = page }
    @JvmStatic fun isExitDetail(): Boolean = exitDetail
    @JvmStatic fun setExitDetail(exit: Boolean) { exitDetail = exit }
    @JvmStatic fun setDetailPaused(paused: Boolean) { detailPaused = paused }
    @JvmStatic fun setDetailResumed(resumed: Boolean) { detailResumed = resumed }

    /** True while the user comes back to a paused preview from a later screen. */
    @JvmStatic fun isBackToDetail(): Boolean = detailPaused && getBackFrom() != null
}
