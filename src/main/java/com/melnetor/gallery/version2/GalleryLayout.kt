/*
 * Hosts a gallery screen as a FrameLayout that inflates its binding into itself and shows media in
 * a ViewPager2 of one to three tab pages, with an optional horizontal recent strip and a sliding
 * folder overlay. The property's mediaType fixes the page count and which tab mode sits at each
 * position, and getTabViewType and getPositionByTabMode convert between the two. showMedia splits
 * a bucket's items into image and video lists, and updateMediaData pushes a list into the page
 * that shows it, creating that page's adapter on first use. Foreground flags set before a page's
 * adapter exists wait in a cache until updateMediaData applies them. The folder overlay slides in
 * from the top and out again, and the out animation's end is what finally sets it GONE.
 */
package com.melnetor.gallery.version2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.GalleryUtil
import com.melnetor.gallery.TabMode
import com.melnetor.gallery.adapter.PhotoFolderAdapter
import com.melnetor.gallery.messageevent.ITabInfo
import com.melnetor.gallery.messageevent.TabInfoEvent
import com.google.android.material.tabs.TabLayoutMediator
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.album.Property
import com.cydelor.common.utils.Logger2

import res.R

import databinding.FolderLayoutBinding
import databinding.GalleryLayoutBinding
import databinding.PhotoPageBinding
import databinding.TopLayoutBinding

// Tab modes: 0 = photo, 1 = video, 2 = portrait
class GalleryLayout(val mContext: FragmentActivity, private val mProperty: Property) :
    FrameLayout(mContext, null, 0, 0), IGalleryLayout, ITabInfo {

    companion object {
        const val TAG = "GalleryLayout"
        /**
         * Shared by every instance and rewritten by each constructor as screen width divided by
         * mPhotoColumn, e.g. 1080 / 4 = 270 pixels.
         */
        var mPhotoItemWidth = 0
        var mPhotoColumn = 4
    }

    /**
     * Foreground flags for tab modes whose page adapter did not exist yet when
     * enableItemForeground ran; updateMediaData removes and applies each entry.
     */
    private var mCacheForegroundState: MutableMap<Int, Boolean> = mutableMapOf()

    /**
     * Last bucket passed to showMedia; its bucket_id goes to every adapter updateMediaData
     * touches, and its items are the fallback list for an unrecognised tab mode.
     */
    private var mBucketInfo: GalleryUtil.BucketInfo? = null

    private var mInterceptTabCallback: TabCallBack? = null

    /**
     * Filled only by showMedia: images and items of any other type go here and also back the
     * portrait page.
     */
    private val mListImageData = mutableListOf<PhotoInfo>()

    private val mListVideoData = mutableListOf<PhotoInfo>()

    private val mForegroundColor by lazy { resources.getColor(R.color.bg_gallery) }

    /**
     * Slides the folder overlay down from one full own height above its place to its resting
     * position over 200 ms.
     */
    protected val mAnimIn: Animation by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            -1.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f
        ).apply {
            duration = 200L
        }
    }

    /**
     * Slides the folder overlay up by its own height; the folder stays VISIBLE while this runs and
     * is hidden only in onAnimationEnd.
     */
    protected val mAnimOut: Animation by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            -1.0f
        ).apply {
            duration = 200L
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                // Without this the folder would snap back to view once the animation ends, since
                // an Animation does not change visibility.
                override fun onAnimationEnd(animation: Animation?) {
                    getFolderLayout().visibility = GONE
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
        }
    }

    /**
     * Inflated with attachToRoot true, so the first access, made in init, adds the gallery views
     * to this FrameLayout.
     */
    private val binding: GalleryLayoutBinding by lazy {
        GalleryLayoutBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )
    }

    private val folderBinding: FolderLayoutBinding by lazy { binding.includeLayoutGalleryFolder }

    private val topBinding: TopLayoutBinding by lazy { binding.includeLayoutGalleryTop }

    /**
     * Supplies grid span count, item decorations and the recent item size used by pages and the
     * recent strip.
     */
    protected val mLayoutUIManager: IGalleryLayoutManager by lazy { buildGalleryLayoutUIManager() }

    /**
     * Pages per mediaType: 17, 257 and 272 give two pages, 273 gives three, anything else one.
     * This must be initialised above init because initPhotoLayout reads it.
     */
    private val mTabCnt = when (mProperty.mediaType) {
        17, 257, 272 -> 2
        273 -> 3
        else -> 1
    }

    /**
     * The steps use binding and mTabCnt, so they depend on those being set up first;
     * mPhotoItemWidth is set last and is first read when showFolder builds the folder adapter.
     */
    init {
        // This layout pages with its own pager and tabs (the face-tab block of the shared layout).
        binding.includeLayoutGalleryPhotos.root.visibility = View.GONE
        binding.layoutFaceTab.visibility = View.VISIBLE
        initRecentLayout()
        initPhotoLayout()
        initFolderLayout()
        mPhotoItemWidth = resources.displayMetrics.widthPixels / mPhotoColumn
    }

    /**
     * One pager page; tabType records which tab mode the page shows so findBindingByTabMode can
     * locate it.
     */
    inner class ViewHolder(@TabMode tabType: Int, binding: PhotoPageBinding) :
        RecyclerView.ViewHolder(binding.root) {

        var tabType = tabType

        val binding = binding

        init {
            binding.recyclerview.run {
                // Uses getRowNum as the grid's span count with vertical scrolling.
                layoutManager = GridLayoutManager(
                    itemView.context,
                    mLayoutUIManager.getRowNum(),
                    GridLayoutManager.VERTICAL,
                    false
                )
                setLongClickable(true)
                addItemDecoration(mLayoutUIManager.getMainItemItemDecoration())
                setLongClickable(true)
                // Forwards scroll events of every page's grid to the single listener stored on the
                // layout, if one is set.
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        this@GalleryLayout.onScrollListener?.onScrollStateChanged(recyclerView, newState)
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        this@GalleryLayout.onScrollListener?.onScrolled(recyclerView, dx, dy)
                    }
                })
            }
        }
    }

    /**
     * Holds at most one listener; addOnScrollListener replaces any earlier one.
     */
    internal var onScrollListener: RecyclerView.OnScrollListener? = null
        private set

    fun addOnScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        this.onScrollListener = onScrollListener
    }

    /**
     * The portrait tab gets a PortraitLayoutAdapter built from the whole page binding; photo and
     * video pages get a plain LayoutAdapterEx on the page's grid.
     */
    private fun createAdapter(@TabMode tabMode: Int, pageBinding: PhotoPageBinding): LayoutAdapterEx {
        return if (tabMode == 2) {
            PortraitLayoutAdapter(mContext, mProperty, mLayoutUIManager, pageBinding)
        } else {
            LayoutAdapterEx(mContext, pageBinding.recyclerview, mProperty, layoutManager = mLayoutUIManager)
        }

    }

    /**
     * Reads ViewPager2's first child as its internal RecyclerView and scans only attached page
     * holders, so the result is null when no page of that tab mode is currently laid out.
     */
    private fun findBindingByTabMode(@TabMode viewType: Int): PhotoPageBinding? {
        val container = binding.viewPager.getChildAt(0) as RecyclerView
        val holder = container.children
            .map { container.getChildViewHolder(it) }
            .filter { (it as? ViewHolder)?.tabType == viewType }
            .firstOrNull() as ViewHolder?
        return holder?.binding
    }

    /**
     * Inverse of getTabViewType: for mediaType 273 video is position 0, portrait 1 and photo 2;
     * for 257 photo moves to 1, and unmatched cases fall to position 0.
     */
    private fun getPositionByTabMode(@TabMode tabMode: Int): Int {
        val positionInTab = when (tabMode) {
            1 -> {
                when (mProperty.mediaType) {
                    17, 272 -> 1
                    else -> 0
                }
            }
            2 -> {
                when (mProperty.mediaType) {
                    273 -> 1
                    else -> 0
                }
            }
            else -> {
                when (mProperty.mediaType) {
                    257 -> 1
                    273 -> 2
                    else -> 0
                }
            }
        }
        Logger2.debug(TAG, "getPositionByTabMode $tabMode retPos::$positionInTab")
        return positionInTab
    }

    /**
     * Maps a pager position to a tab mode per mediaType, e.g. 272 shows portrait at 0 and video at
     * 1, and 16 always shows video.
     */
    @TabMode
    private fun getTabViewType(position: Int) = when (mProperty.mediaType) {
        16 -> 1
        17 -> if (position != 0) 1 else 0
        256 -> 2
        257 -> if (position == 0) 2 else 0
        272 -> if (position != 0) 1 else 2
        273 -> {
            when (position) {
                0 -> 1
                1 -> 2
                else -> 0
            }
        }
        else -> 0
    }

    private fun initFolderLayout() {
        getFolderLayout().visibility = View.GONE
        folderBinding.folderBackground.setOnClickListener {
            hideFolder()
        }
    }

    private fun initPhotoLayout() {
        binding.run {
            // With the limit equal to the page count every page stays laid out, which lets
            // findBindingByTabMode reach pages that are off screen.
            viewPager.offscreenPageLimit = mTabCnt
            viewPager.adapter = object : RecyclerView.Adapter<ViewHolder>() {
                override fun getItemCount() = mTabCnt
                @TabMode
                override fun getItemViewType(position: Int): Int = getTabViewType(position)
                // Keeps the holder's tabType in step with the position it is bound to.
                override fun onBindViewHolder(holder: ViewHolder, i: Int) {
                    holder.tabType = getItemViewType(i)
                }

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                    val binding = PhotoPageBinding.inflate(mContext.layoutInflater, parent, false)
                    return ViewHolder(viewType, binding)
                }

                override fun onViewAttachedToWindow(holder: ViewHolder) {
                    super.onViewAttachedToWindow(holder)
                }
            }

            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Reports the newly selected tab mode through the global gallery callback.
                override fun onPageSelected(position: Int) {
                    val tabType = getTabViewType(position)
                    GalleryCallback.callback?.onTabPageShowEvent(TabInfoEvent(tabType))
                }

                // Data is loaded into a page only once swiping has settled, using whichever page
                // is then current.
                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        updateMediaData(getTabViewType(binding.viewPager.currentItem))
                    }
                }
            })

            // Notifies the intercepting callback, then answers with the pager's input flag, so tab
            // clicks report false while setSwipeEnabled(false) is in force.
            tabLayout.setTabCallBack { v, position ->
                mInterceptTabCallback?.onTabClick(v, position)
                binding.viewPager.isUserInputEnabled
            }

            TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                tab.setText(tabName(getTabViewType(position)))
            }.attach()

            // A single page shows a plain label instead of the tab strip.
            if (mTabCnt == 1) {
                tabLayout.visibility = View.GONE
                tvSingleTab.visibility = View.VISIBLE
                tvSingleTab.setText(tabName(getTabViewType(0)))
            }

            preferTab()

        }
    }

    private fun tabName(type: Int) = when (type) {
        1 -> R.string.gallery_tab_video
        2 -> R.string.gallery_tab_portrait
        else -> R.string.gallery_tab_photo
    }

    /**
     * The recent strip is hidden when showRecent is off or the stored recent list is empty.
     */
    private fun initRecentLayout() {
        val recent = GalleryRecent.getRecentList(context, mProperty)
        if (!mProperty.showRecent || recent.isEmpty()) {
            binding.layoutRecent.visibility = View.GONE
            return
        }
        binding.recentRecyclerview.run {
            // The strip's height is the recent item size from the layout manager.
            layoutParams = layoutParams.apply {
                height = mLayoutUIManager.getRecentItemViewSize()
            }
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            addItemDecoration(mLayoutUIManager.getRecentItemDecoration())
            // Built with a fresh Property of mediaType 273 rather than mProperty, and filled once
            // here with the recent list.
            adapter = object : LayoutAdapterEx(
                mContext, this, Property(
                    mediaType = 273
                ), layoutManager = mLayoutUIManager
            ) {}.also {
                it.updateDataImageList(recent)
            }
        }
    }

    /**
     * If the preferred page is position 0 the pager is already there and setCurrentItem reports no
     * selection, so the show event is sent directly.
     */
    private fun preferTab() {
        val vp = binding.viewPager
        val tabPos = getPositionByTabMode(mProperty.defaultTabMode)
        if (tabPos == 0) {
            GalleryCallback.callback?.onTabPageShowEvent(TabInfoEvent(getTabViewType(0)))
        }
        vp.setCurrentItem(tabPos)
    }

    /**
     * Picks the page for tabMode (or the given binding), stopping silently if none is laid out,
     * then feeds it the matching list and toggles its empty-state view.
     */
    private fun updateMediaData(@TabMode tabMode: Int, pageBinding: PhotoPageBinding? = null) {
        val b = pageBinding ?: findBindingByTabMode(tabMode) ?: return
        // Photo and portrait share the image list and video uses the video list; other modes fall
        // back to the bucket's raw items or an empty list.
        val mediaData = when (tabMode) {
            TabMode.TAB_PHOTO, TabMode.TAB_PORTRAIT -> mListImageData
            TabMode.TAB_VIDEO -> mListVideoData
            else -> mBucketInfo?.innerItem ?: mutableListOf()
        }
        val layout = b.recyclerview
        // The adapter is created lazily on the first update for a page and reused afterwards.
        val adapter = (layout.adapter as? LayoutAdapterEx) ?: run {
            createAdapter(tabMode, b).apply {
                layout.adapter = this
            }
        }
        // Applies a foreground flag cached by enableItemForeground once, removing it so it is not
        // reapplied.
        if (mCacheForegroundState.containsKey(tabMode)) {
            adapter.enableShowForeground(mCacheForegroundState.remove(tabMode) ?: false)
        }
        mBucketInfo?.let {
            adapter.updateBucketId(it.bucket_id)
        }
        // An empty list is pushed only to the portrait page, which has no empty-state view.
        if (mediaData.isNotEmpty() || tabMode == TabMode.TAB_PORTRAIT) {
            adapter.updateDataImageList(mediaData)
        }

        // Non-portrait pages show the empty view only when their list is empty, with a
        // video-specific message on the video tab.
        if (tabMode != TabMode.TAB_PORTRAIT) {
            val empty = b.includeEmpty
            when {
                mediaData.isNotEmpty() -> {
                    empty.root.visibility = View.GONE
                }
                else -> {
                    empty.root.visibility = View.VISIBLE
                    val res = if (tabMode == TabMode.TAB_VIDEO) {
                        R.string.gallery_msg_empty_video_1
                    } else {
                        R.string.gallery_msg_empty_photo_1
                    }
                    empty.tvEmpty.text = mContext.getString(res)
                }
            }
        }
    }

    override fun changeToTab(@TabMode tabMode: Int) {
        binding.viewPager.setCurrentItem(getPositionByTabMode(tabMode))
    }

    override fun onDetach() {
    }

    override fun getLayoutView(): View = this

    override fun getTabInfo(): ITabInfo = this

    override fun getFolderLayout(): View = folderBinding.root

    override fun getLayoutTopTitle() = topBinding.layoutTopTitle as View

    override fun getAddMorePhoto() = binding.addMorePhoto as View

    override fun getGalleryTopTitleTv() = topBinding.galleryTopTitleTv as TextView

    override fun getGalleryTopBackBtn() = topBinding.galleryTopBackBtn as View

    override fun getGalleryTopFolderArrowBtn() = topBinding.galleryTopFolderArrowBtn as ImageView

    override fun setTabCallback(callback: TabCallBack?) {
        mInterceptTabCallback = callback
    }

    /**
     * Only mediaType 273, the one three-page setup, lets swiping be switched off.
     */
    override fun setSwipeEnabled(enable: Boolean) {
        if (mProperty.mediaType == 273) {
            binding.viewPager.isUserInputEnabled = enable
        }
    }

    /**
     * Derived from the pager's current position, so it changes as soon as the pager moves.
     */
    override fun getTabType(): Int {
        return getTabViewType(binding.viewPager.currentItem)
    }

    override fun getTabName() = when (getTabType()) {
        TabMode.TAB_PHOTO -> "photo"
        TabMode.TAB_VIDEO -> "video"
        TabMode.TAB_PORTRAIT -> "portraits"
        else -> "photo"
    }

    override fun enableItemForeground(isEnable: Boolean) {
        // Applies to the current page's adapter, or caches the flag when that page has no adapter
        // yet; photo and portrait then get the same treatment because they show the same image
        // list.
        val tabType = getTabInfo().getTabType()
        (findBindingByTabMode(tabType)?.recyclerview?.adapter as? LayoutAdapterEx)?.let {
            it.enableShowForeground(isEnable)
        } ?: run {
            mCacheForegroundState[tabType] = isEnable
        }
        //全部与人像数据源一般
        if (tabType == TabMode.TAB_PHOTO) {
            (findBindingByTabMode(TabMode.TAB_PORTRAIT)?.recyclerview?.adapter as? LayoutAdapterEx)?.let {
                it.enableShowForeground(isEnable)
            } ?: run {
                mCacheForegroundState[TabMode.TAB_PORTRAIT] = isEnable
            }
        } else if (tabType == TabMode.TAB_PORTRAIT) {
            (findBindingByTabMode(TabMode.TAB_PHOTO)?.recyclerview?.adapter as? LayoutAdapterEx)?.let {
                it.enableShowForeground(isEnable)
            } ?: run {
                mCacheForegroundState[TabMode.TAB_PHOTO] = isEnable
            }
        }
        // The recent strip follows the same flag only while it is shown.
        if (binding.layoutRecent.visibility == View.GONE) return
        val recentAdapter = binding.recentRecyclerview.adapter as? LayoutAdapterEx
        recentAdapter?.enableShowForeground(isEnable)
    }

    /**
     * Returns true when the back press was used to close the folder overlay.
     */
    override fun onBackPressed(): Boolean {
        return if (getFolderLayout().visibility == View.VISIBLE) {
            hideFolder()
            true
        } else {
            false
        }
    }

    /**
     * Hiding the whole layout hides the folder at once, without the slide-out animation or the
     * folder callback.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility != VISIBLE && getFolderLayout().visibility != GONE) {
            getFolderLayout().visibility = GONE
        }
    }

    /**
     * Starts the slide-out and tells the callback the folder is detaching; the GONE state arrives
     * when the animation ends.
     */
    override fun hideFolder() {
        if (getFolderLayout().visibility != GONE) {
            getFolderLayout().startAnimation(mAnimOut)
            GalleryCallback.callback?.onFolderAttach(false)
        }
    }

    override fun isFolderShowing(): Boolean = getFolderLayout().visibility == VISIBLE

    /**
     * A null list leaves the existing folder adapter as is; otherwise the list updates it or
     * builds one with items three quarters of mPhotoItemWidth, e.g. 270 * 3 / 4 = 202.
     */
    override fun showFolder(list: List<GalleryUtil.BucketInfo>?) {
        list?.let {
            (folderBinding.folderList.adapter as? PhotoFolderAdapter)?.updateData(list) ?: run {
                PhotoFolderAdapter(mContext, list, mPhotoItemWidth * 3 / 4).let {
                    folderBinding.folderList.adapter = it
                }
            }

        }
        // Also reruns the slide-in while a slide-out is attached, since the folder is still
        // VISIBLE during that animation.
        if (getFolderLayout().visibility != VISIBLE || getFolderLayout().animation === mAnimOut) {
            getFolderLayout().visibility = VISIBLE
            getFolderLayout().startAnimation(mAnimIn)
            GalleryCallback.callback?.onFolderAttach(true)
        }
    }

    /**
     * Only the current tab's page is refreshed; other pages catch up when updateMediaData reaches
     * them.
     */
    override fun notifyDataSetChanged() {
        val fetchDataType = getTabInfo().getTabType()
        updateMediaData(fetchDataType)
        if (binding.layoutRecent.visibility == View.GONE) return
        val recentAdapter = binding.recentRecyclerview.adapter as? LayoutAdapterEx
        recentAdapter?.notifyDataSetChanged()
    }

    /**
     * A null bucket keeps the previous lists and data; the folder is hidden in both cases.
     */
    override fun showMedia(bucketInfo: GalleryUtil.BucketInfo?) {
        bucketInfo?.let {
            mBucketInfo = it
            mListImageData.clear()
            mListVideoData.clear()
            // Type 1 goes only to the image list, type 2 only to the video list, and every other
            // type goes to both.
            GalleryUtil.collectPhotoInfos(mProperty, bucketInfo.innerItem).forEach { item ->
                if (item.type != 1 && item.type != 2) {
                    mListImageData.add(item)
                    mListVideoData.add(item)
                }
                if (item.type == 1) {
                    mListImageData.add(item)
                }
                if (item.type == 2) {
                    mListVideoData.add(item)
                }
            }
            // Photo and video pages are refreshed on each call, while the portrait page is
            // refreshed only when it is the current tab.
            updateMediaData(0)
            updateMediaData(1)
            if (getTabInfo().getTabType() == 2) {
                updateMediaData(2)
            }
        }
        hideFolder()
    }
}
