/*
 * Builds a media gallery screen as a FrameLayout: a horizontal strip of recent items, a ViewPager
 * of one or two tabs that each hold a grid RecyclerView, and a folder list that slides down over
 * them. showMedia splits a bucket's items into an image list and a video list. updateMediaData
 * then pushes each list into the adapter of that tab's page, creating a LayoutAdapterEx on first
 * use. Pages are created once in onCreateView and cached by tab type, so data pushes skip pages
 * that don't exist yet and onBindView fills them later. A foreground flag set before a page has an
 * adapter is held in mCacheForegroundState until updateMediaData applies it.
 */
package com.melnetor.gallery.version2

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.GalleryUtil
import com.melnetor.gallery.TabMode
import com.melnetor.gallery.adapter.PhotoFolderAdapter
import com.melnetor.gallery.adapter.RecyclerViewPagerAdapter
import com.melnetor.gallery.messageevent.ITabInfo
import com.melnetor.gallery.messageevent.TabInfoEvent
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.album.Property

import databinding.FolderLayoutBinding
import databinding.GalleryLayoutBinding
import databinding.PhotoLayoutBinding
import databinding.TopLayoutBinding

import kotlin.system.measureTimeMillis

import res.R

/**
 * mProperty decides the tab count, whether the recent strip shows and whether the pager opens on
 * page 1.
 */
class GalleryLayoutEx(
    val mContext: FragmentActivity,
    private val mProperty: Property
) : FrameLayout(mContext, null, 0, 0), IGalleryLayout {
    /**
     * Shared by every instance. mPhotoItemWidth is rewritten by each constructor, so the last one
     * built sets the folder thumbnail size that showFolder reads.
     */
    companion object {
        val TAG: String = GalleryLayoutEx::class.java.name
        var mPhotoColumn = 4
        var mPhotoItemWidth = 0
    }

    /**
     * Slides the folder layout from one full height above its place down to rest, over 200 ms;
     * showFolder starts it.
     */
    protected val mAnimIn: Animation by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            -1f,
            Animation.RELATIVE_TO_SELF,
            0f
        ).apply {
            duration = 200
        }
    }
    /**
     * Slides the folder up by its own height. Visibility turns GONE only in onAnimationEnd, so
     * isFolderShowing stays true and hideFolder's check still passes until the slide finishes.
     */
    protected val mAnimOut: Animation by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            -1f
        ).apply {
            duration = 200
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    getFolderLayout().visibility = View.GONE
                }

                override fun onAnimationStart(animation: Animation?) {
                }

            })
        }
    }
    /**
     * Supplies the grid span count (getRowNum) and the item decorations for both the tab grids and
     * the recent strip.
     */
    protected val mLayoutUIManager: IGalleryLayoutManager by lazy {
        buildGalleryLayoutUIManager()
    }
    /**
     * Set in init before initPhotoLayout reads it for the pager's page count and tab strip
     * visibility.
     */
    private var mTabCnt = 1
    private var mBucketInfo: GalleryUtil.BucketInfo? = null
    /**
     * Foreground flags keyed by tab type, kept for tabs whose RecyclerView has no adapter yet;
     * updateMediaData removes each entry when it applies it.
     */
    private var mCacheForegroundState = mutableMapOf<Int, Boolean>()
    private var mInterceptTabCallback: TabCallBack? = null

    /**
     * Holds the views looked up once in an inflated page, so later data pushes don't search the
     * view tree again.
     */
    private class TabPageHolder(mViewRoot: View) {
        private var rootView: View = mViewRoot
        private var nullAlterView: View = mViewRoot.findViewById(R.id.rl_nullimage_alter)
        private var nullDataText: TextView = nullAlterView.findViewById(R.id.null_data_text)
        private var recyclerView: RecyclerView = rootView.findViewById(R.id.recyclerview)

        fun getRecyclerView(): RecyclerView {
            return recyclerView
        }

        fun getNullDataText(): TextView {
            return nullDataText
        }

        fun getNullAlterView(): View {
            return nullAlterView
        }

        fun getRootView(): View {
            return rootView
        }
    }

    /**
     * Keyed by tab view type (0 or 1), not by pager position. Each page's view is inflated once
     * and reused whenever the pager asks for that type again.
     */
    private val mMapRecyclerViews by lazy {
        HashMap<Int, TabPageHolder>(mTabCnt)
    }

    /**
     * Both lists are cleared and refilled only by showMedia; updateMediaData and
     * notifyDataSetChanged choose one of them by tab type.
     */
    private val mListImageData = mutableListOf<PhotoInfo>()
    private val mListVideoData = mutableListOf<PhotoInfo>()

    /**
     * attachToParent is true, so the first access inflates the layout and adds it into this
     * FrameLayout. That happens in initRecentLayout through photoBinding.
     */
    private val binding: GalleryLayoutBinding by lazy {
        GalleryLayoutBinding.inflate(LayoutInflater.from(context), this, true)
    }

    private val photoBinding: PhotoLayoutBinding by lazy { binding.includeLayoutGalleryPhotos }
    private val folderBinding: FolderLayoutBinding by lazy { binding.includeLayoutGalleryFolder }
    private val topBinding: TopLayoutBinding by lazy { binding.includeLayoutGalleryTop }

    /**
     * mTabCnt must be set before initPhotoLayout, and the folder is hidden only after the pager is
     * wired.
     */
    init {
        mTabCnt = if (mProperty.tabMode == 273) 2 else 1

        initRecentLayout()
        initPhotoLayout()
        initFolderLayout()
        // Example: a 1080 px wide screen with 4 columns gives 270 px, and showFolder then uses 270
        // * 3 / 4 = 202 px with integer division.
        mPhotoItemWidth = resources.displayMetrics.widthPixels / mPhotoColumn
    }

    /**
     * Maps a pager position to a tab type: position 1 gives 1, and every other position gives 0.
     */
    @TabMode
    private fun getTabViewType(position: Int) =
        when (position) {
            1 -> 1
            else -> 0
        }

    /**
     * The folder starts hidden; tapping its background runs the slide-up close.
     */
    private fun initFolderLayout() {
        getFolderLayout().visibility = View.GONE
        folderBinding.folderBackground.setOnClickListener {
            hideFolder()
        }
    }

    private fun initPhotoLayout() {
        // Page count follows mTabCnt. Position 0 is titled as photos and any other position as
        // videos.
        photoBinding.viewPager.adapter = object : RecyclerViewPagerAdapter() {
            override fun getCount(): Int = mTabCnt
            override fun getPageTitle(position: Int): CharSequence? {
                return photoBinding.viewPager.context.getString(
                    if (position == 0) {
                        R.string.tab_photos
                    } else {
                        R.string.tab_videos
                    }
                )
            }

            @TabMode
            override fun getViewType(position: Int) = getTabViewType(position)
            // Each bind re-pushes the current list for the page's type, and the time taken is
            // logged.
            override fun onBindView(position: Int, view: View) {
                measureTimeMillis {
                    Log.d(TAG, "xbbo::onBindView. begin========")
                    // update data discretely
                    updateMediaData(getViewType(position))
                }.let { timeMill ->
                    Log.d(
                        TAG, "xbbo::onBindView. end========${timeMill}ms."
                    )
                }
            }

            // Returns the cached page root for this type, or inflates a new page and configures
            // its grid with the span count from mLayoutUIManager before caching it.
            override fun onCreateView(container: ViewGroup, @TabMode viewType: Int): View {
                val holder: TabPageHolder
                return measureTimeMillis {
                    Log.d(TAG, "xbbo::onCreateView. begin========")

                    var pageHolder = mMapRecyclerViews[viewType]
                    if (pageHolder == null) {
                        val view = LayoutInflater.from(container.context)
                            .inflate(R.layout.category_viewpageitem, null)
                        pageHolder = TabPageHolder(view)
                        val listView = pageHolder.getRecyclerView()
                        listView.layoutManager = GridLayoutManager(
                            container.context,
                            mLayoutUIManager.getRowNum(),
                            RecyclerView.VERTICAL,
                            false
                        )
                        listView.isLongClickable = true
                        listView.addItemDecoration(mLayoutUIManager.getMainItemItemDecoration())
                        listView.isLongClickable = true
                        mMapRecyclerViews[viewType] = pageHolder
                    }
                    holder = pageHolder
                }.let { timeMill ->

                    Log.d(TAG, "xbbo::onCreateView. end========${timeMill}ms.")

                    // The let block's result, the page root, becomes onCreateView's return value.
                    holder.getRootView()
                }
            }
        }

        // When a scroll settles to idle, the current page's data is re-pushed; onPageSelected
        // reports the new tab type to GalleryCallback.
        photoBinding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            private var mSelectedPage = 0

            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    ViewPager.SCROLL_STATE_IDLE -> {
                        Log.d(TAG, "xbbo::onPageScrollStateChanged. IDLE========")
                        // Update UI from idle
                        updateMediaData(getTabViewType(photoBinding.viewPager.currentItem))


                    }
                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        Log.d(TAG, "xbbo::onPageScrollStateChanged. DRAGGING========")
                    }
                    ViewPager.SCROLL_STATE_SETTLING -> {
                        Log.d(TAG, "xbbo::onPageScrollStateChanged. SETTLING========")
                    }
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                measureTimeMillis {
                    Log.d(TAG, "xbbo::onPageSelected. begin========${position}")
                    mSelectedPage = position
                }.let {
                    Log.d(TAG, "xbbo::onPageSelected. end========${it}ms.")
                }
                GalleryCallback.callback
                    ?.onTabPageShowEvent(TabInfoEvent(getTabViewType(position)))
            }
        })

        // A tab click is first forwarded to the callback set through setTabCallback. The lambda
        // then returns the pager's paging-enabled flag.
        photoBinding.tabLayout.setTabCallBack { v, position ->
            mInterceptTabCallback?.onTabClick(v, position)
            photoBinding.viewPager.isPagingEnabled
        }
        photoBinding.tabLayout.setupWithViewPager(photoBinding.viewPager)

        // With a single tab the tab strip is replaced by a plain title.
        if (mTabCnt == 1) {
            photoBinding.tabLayout.visibility = View.GONE
            photoBinding.singleTabTitle.visibility = View.VISIBLE
        }

        // Selecting page 1 changes the item, so onPageSelected fires and sends the tab event.
        // setCurrentItem(0) on a pager already at 0 does not fire onPageSelected, so that branch
        // sends the event itself.
        if (mProperty.startWithVideo) {
            photoBinding.viewPager.setCurrentItem(1)
        } else {
            photoBinding.viewPager.setCurrentItem(0)
            GalleryCallback.callback
                ?.onTabPageShowEvent(TabInfoEvent(getTabViewType(0)))
        }
    }

    /**
     * Hides the recent strip when the property disables it or no recent items exist. Otherwise it
     * fills a horizontal list once, using an adapter built from a fresh Property with tabMode 273.
     */
    private fun initRecentLayout() {
        val mListRecent = GalleryRecent.getRecentList(context, mProperty)
        if (!mProperty.showRecent || mListRecent.isEmpty()) {
            photoBinding.recentLayout.visibility = View.GONE
            return
        }

        val recentList = photoBinding.recentList
        recentList.layoutManager = LinearLayoutManager(
            recentList.context,
            LinearLayoutManager.HORIZONTAL, false
        )
        recentList.addItemDecoration(mLayoutUIManager.getRecentItemDecoration())

        // create a new recent config
        val recentProperty = Property(
            tabMode = 273
        )
        // An anonymous subclass of LayoutAdapterEx that shares the grid's layout manager helper
        // for sizing and decoration.
        val adapter = object : LayoutAdapterEx(
            mContext, recentList, recentProperty,
            layoutManager = mLayoutUIManager
        ) {}
        adapter.updateDataImageList(mListRecent)
        recentList.adapter = adapter
    }

    override fun setTabCallback(tabCallback: TabCallBack?) {
        mInterceptTabCallback = tabCallback
    }

    /**
     * Hiding the whole layout hides the folder at once, with no slide and no onFolderAttach
     * callback.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility != View.VISIBLE && getFolderLayout().visibility != View.GONE) {
            getFolderLayout().visibility = View.GONE
        }
    }

    override fun getLayoutView(): View = this

    override fun getGalleryTopBackBtn(): View = topBinding.galleryTopBackBtn

    override fun getGalleryTopFolderArrowBtn(): ImageView = topBinding.galleryTopFolderArrowBtn

    override fun getGalleryTopTitleTv(): TextView = topBinding.galleryTopTitleTv

    override fun getLayoutTopTitle(): View = topBinding.layoutTopTitle

    override fun getFolderLayout(): View = folderBinding.folderLayout

    /**
     * Refreshes only the visible tab, and only if its page and adapter already exist; no adapter
     * is created here. The recent strip is then asked to redraw.
     */
    override fun notifyDataSetChanged() {
        val tabInfo = getTabInfo()
        val tabPagerType = tabInfo.getTabType()
        val mapData = mMapRecyclerViews[tabPagerType]
        if (mapData != null) {
            val isVideo = tabPagerType == 1
            val mediaList = if (isVideo) {
                mListVideoData
            } else {
                mListImageData
            }

            val listView = mapData.getRecyclerView()
            listView.let {
                (listView.adapter as LayoutAdapterEx?)?.updateDataImageList(mediaList)
            }

            // An empty list shows the placeholder, with text that depends on whether the tab is
            // the video tab.
            mapData.getNullAlterView().visibility = if (mediaList.isEmpty()) View.VISIBLE else View.GONE
            if (mediaList.isEmpty()) {
                mapData.getNullDataText().text =
                    mContext.getString(if (isVideo) R.string.video_null_data else R.string.image_null_data)
            }
        }
        if (photoBinding.recentLayout.visibility != View.GONE) {
            (photoBinding.recentList.adapter as? LayoutAdapterEx)?.notifyDataSetChanged()
        }
    }

    /**
     * Swiping can be toggled only when tabMode is 273; otherwise the call does nothing.
     */
    override fun setSwipeEnabled(enabled: Boolean) {
        if (mProperty.tabMode == 273) {
            photoBinding.viewPager.setPagingEnabled(enabled)
        }
    }

    override fun getAddMorePhoto(): View = binding.addMorePhoto

    /**
     * Derived on each call from the pager's current position, not from stored state.
     */
    override fun getTabInfo(): ITabInfo {
        return TabInfoEvent(getTabViewType(photoBinding.viewPager.currentItem))
    }

    /**
     * Type 0 selects page 0 and any other type selects page 1, only when tabMode is 273.
     */
    override fun changeToTab(@TabMode tabPagerType: Int) {
        if (mProperty.tabMode == 273) {
            photoBinding.viewPager.setCurrentItem(if (tabPagerType == 0) 0 else 1)
        }
    }

    /**
     * Consumes the back press only while the folder is visible, starting its close slide.
     */
    override fun onBackPressed(): Boolean {
        return if (getFolderLayout().visibility == View.VISIBLE) {
            hideFolder();true
        } else {
            false
        }
    }

    /**
     * Applies the flag to the current tab's adapter if it exists; otherwise it is cached for
     * updateMediaData. The recent strip gets it too when shown.
     */
    override fun enableItemForeground(enabled: Boolean) {
        val tabType = getTabInfo().getTabType()
        val mapData = mMapRecyclerViews[tabType]
        val view = mapData?.getRecyclerView()
        val viewAdapter = view?.adapter
        if (viewAdapter is LayoutAdapterEx) {
            viewAdapter.enableShowForeground(enabled)
        } else {
            mCacheForegroundState[tabType] = enabled
        }
        if (photoBinding.recentLayout.visibility == View.GONE) {
            return
        }
        (photoBinding.recentList.adapter as? LayoutAdapterEx)?.enableShowForeground(enabled)
    }

    /**
     * Reuses an existing folder adapter by updating its data, or creates one with thumbnails at
     * three quarters of mPhotoItemWidth. A null list leaves the adapter unchanged.
     */
    override fun showFolder(list: List<GalleryUtil.BucketInfo>?) {
        list?.let {
            (folderBinding.folderList.adapter as? PhotoFolderAdapter)?.updateData(it)
                ?: run {
                    val folderAdapter = PhotoFolderAdapter(
                        mContext, it, mPhotoItemWidth * 3 / 4
                    )
                    folderBinding.folderList.adapter = folderAdapter
                }
        }

        // The slide-in and onFolderAttach(true) run only when the folder goes from hidden to
        // visible, not on repeated calls.
        if (getFolderLayout().visibility != View.VISIBLE) {
            getFolderLayout().visibility = View.VISIBLE
            getFolderLayout().startAnimation(mAnimIn)

            GalleryCallback.callback?.onFolderAttach(true)
        }
    }

    /**
     * Starts the slide-up and reports onFolderAttach(false); the actual hiding waits for
     * mAnimOut's end.
     */
    override fun hideFolder() {
        if (getFolderLayout().visibility != View.GONE) {
            getFolderLayout().startAnimation(mAnimOut)

            GalleryCallback.callback?.onFolderAttach(false)
        }
    }

    override fun isFolderShowing(): Boolean = getFolderLayout().visibility == View.VISIBLE

    /**
     * A null bucket leaves the data untouched but still closes the folder.
     */
    override fun showMedia(bucketInfo: GalleryUtil.BucketInfo?) {
        bucketInfo?.apply {
            mBucketInfo = this

            mListImageData.clear()
            mListVideoData.clear()
            // Items of type 1 go to the image list and type 2 to the video list. Any other type
            // goes into both lists.
            GalleryUtil.collectPhotoInfos(mProperty, this.innerItem).forEach { media ->
                if (media.type != 1 && media.type != 2) {
                    mListImageData.add(media)
                    mListVideoData.add(media)
                }

                if (media.type == 1) {
                    mListImageData.add(media)
                }

                if (media.type == 2) {
                    mListVideoData.add(media)
                }
            }
            // Both tabs are refreshed. A tab whose page hasn't been created is skipped and filled
            // later by onBindView.
            updateMediaData(0)
            updateMediaData(1)
        }

        hideFolder()
    }

    override fun onDetach() {
    }

    /**
     * Does nothing until onCreateView has cached a page for this tab type.
     */
    private fun updateMediaData(@TabMode tabMode: Int) {
        val mapData = mMapRecyclerViews[tabMode]
        if (mapData != null) {
            val isVideo = tabMode == 1
            val mediaList = if (isVideo) {
                mListVideoData
            } else {
                mListImageData
            }

            val listView = mapData.getRecyclerView()
            listView.let {
                // The adapter is created on the first data push, because onCreateView leaves the
                // RecyclerView without one.
                var mediaAdapter = listView.adapter as LayoutAdapterEx?
                if (mediaAdapter == null) {
                    mediaAdapter = LayoutAdapterEx(
                        mContext, listView, mProperty, layoutManager = mLayoutUIManager
                    )
                    listView.adapter = mediaAdapter
                }
                // Applied once and then cleared, so a state cached before the adapter existed is
                // not lost.
                val cachedState = mCacheForegroundState.remove(tabMode)
                // The cached flag is applied before the list, so the new items are bound with it.
                if (cachedState != null) {
                    mediaAdapter.enableShowForeground(cachedState)
                }
                mediaAdapter.updateDataImageList(mediaList)
            }

            mapData.getNullAlterView().visibility = if (mediaList.isEmpty()) View.VISIBLE else View.GONE
            if (mediaList.isEmpty()) {
                mapData.getNullDataText().text =
                    mContext.getString(if (isVideo) R.string.video_null_data else R.string.image_null_data)
            }
        }
    }
}
