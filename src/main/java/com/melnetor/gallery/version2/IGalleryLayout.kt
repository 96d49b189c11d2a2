/*
 * Declares what a gallery screen layout exposes: its views, tab switching, media and folder
 * display, back handling, and the swipe and foreground toggles. Its one default member supplies
 * the manager for grid sizing and decorations.
 */
package com.melnetor.gallery.version2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melnetor.gallery.GalleryUtil
import com.melnetor.gallery.TabMode
import com.melnetor.gallery.messageevent.ITabInfo

interface IGalleryLayout {

    fun getLayoutView(): View

    fun getLayoutTopTitle(): View

    fun getGalleryTopBackBtn(): View

    fun getAddMorePhoto(): View

    fun getGalleryTopTitleTv(): TextView

    fun getGalleryTopFolderArrowBtn(): ImageView

    fun getFolderLayout(): View

    fun changeToTab(@TabMode tabMode: Int)

    fun showMedia(bucketInfo: GalleryUtil.BucketInfo?)

    fun showFolder(mFolderList: List<GalleryUtil.BucketInfo>?)

    fun notifyDataSetChanged()

    fun onDetach()

    fun hideFolder()

    fun isFolderShowing(): Boolean

    fun enableItemForeground(isEnable: Boolean)

    fun onBackPressed(): Boolean

    fun setTabCallback(mTabCallBack: TabCallBack?)

    fun setSwipeEnabled(swipeEnable: Boolean)

    fun getTabInfo(): ITabInfo

    /**
     * Builds a new DefaultGalleryLayoutManager from the layout view's context on each call, so
     * getLayoutView must already return a view; implementers may override it to return another
     * manager.
     */
    fun buildGalleryLayoutUIManager(): IGalleryLayoutManager {
        return DefaultGalleryLayoutManager(getLayoutView().context)
    }
}
