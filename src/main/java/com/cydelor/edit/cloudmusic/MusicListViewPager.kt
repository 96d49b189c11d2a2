/*
 * Shows music categories as pages, with page 0 holding the user's favorites and each later page
 * holding one category's list. bind must run first, because it creates the favorites list and the
 * pager adapter that updateTemplates relies on. Row actions reach itemListener, which can start
 * downloads through MusicDownloadManager. The download callbacks arrive off the UI thread and post
 * their UI work back to the activity. The favorites list is read from preferences in bind and
 * written back in release, and musicDownloading is shared between threads under its own lock.
 */
package com.cydelor.edit.cloudmusic

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import toast.ToastUtils
import com.cydelor.base.bean.MusicCateBean
import com.cydelor.codecsdk.util.GxMediaUtil
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.FileUtils2
import app.json.JsonUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.PreferenceUtils
import com.cydelor.common.util.ThreadUtils
import com.cydelor.edit.StringRes2
import com.cydelor.edit.filter.CenterLayoutManager
import com.cydelor.mediabridgelib.util.CommonUtil
import databinding.MvResBinding
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

class MusicListViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs),
    MusicDownloadManager.DownloadListener {

    private lateinit var musicListAdapter: MusicPagerAdapter
    private lateinit var favoritesList: MutableList<MusicCateBean>

    private val tabTitles = ArrayList<String>()

    private val musicLists = ArrayList<List<MusicCateBean>?>()
    private val adapters = HashMap<Int, CloudMusicListAdapter?>()

    private var activity: Activity? = null
    private var listener: PlaybackListener? = null
    private val downloader = MusicDownloadManager.getInstance()

    private lateinit var topGroupViewPager: TopGroupViewPager

    /**
     * Every touch is also sent to the top group pager first, so both pagers see the same gesture
     * stream.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        topGroupViewPager.dispatchTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Never intercepts, so children such as the RecyclerView rows always get the touch first.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    /**
     * Consumes leftover touches without calling super, so this pager does not page by dragging
     * itself; paging is left to topGroupViewPager and setCurrentItem.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

    interface PlaybackListener {

        fun stop()

        fun play(path: String?)

        fun selectTemplate(template: MusicCateBean?)

        fun retry()

        fun onFavoriteAdded()

        fun onTabSelected(position: Int)
    }

    /**
     * Builds one page view per tab title, with page 0 showing the favorites list.
     */
    inner class MusicPagerAdapter : PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getCount(): Int {
            return tabTitles.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged on this adapter destroy and rebuild all
         * live pages, which is how page 0 picks up favorite changes.
         */
        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val binding = MvResBinding.inflate(LayoutInflater.from(context), null, false)
            // The empty-favorites view and its button to jump to the first category apply only to
            // page 0 when it has no entries.
            if(position == 0) {
                if (musicLists[0]!!.isEmpty()) {
                    binding.emptyFavoritesView.visibility = View.VISIBLE
                    binding.emptyFavoritesButton.setOnClickListener {
                        setCurrentItem(1)
                        topGroupViewPager.setCurrentItem(1)
                    }

                } else {
                    binding.emptyFavoritesView.visibility = View.GONE
                }
            }else{
                binding.emptyFavoritesView.visibility = View.GONE
            }
            // The retry view is shown only when the network is down and this page has no items; a
            // page with cached items stays usable offline.
            if (!CommonUtil.isNetworkAvailable(AppContextHolder.getContext())) {
                if (musicLists[position]!!.isEmpty()) {
                    binding.networkErrorView.visibility = View.VISIBLE
                    binding.networkRetryButton.setOnClickListener {
                       listener?.retry()
                    }
                } else {
                    binding.networkErrorView.visibility = View.GONE
                }
            } else {
                binding.networkErrorView.visibility = View.GONE
            }
            // One list adapter per position, reused whenever the page view is rebuilt. Its data is
            // refreshed each time the page is built.
            var adapter = adapters[position]
            if (adapter == null) {
                adapter = CloudMusicListAdapter(context)
                adapter.setMusicActionListener(itemListener)
                adapters[position] = adapter
            }
            adapter.updateData(musicLists[position])
            binding.mvResRecyclerview.layoutManager =
                CenterLayoutManager(context)
                    .also { it.orientation = LinearLayoutManager.VERTICAL }
            (binding.mvResRecyclerview.itemAnimator as SimpleItemAnimator?)?.setSupportsChangeAnimations(false)
            binding.mvResRecyclerview.adapter = adapter
            // The root is inflated without a parent, so it is added to the container only here.
            if (binding.root.parent == null) {
                container.addView(binding.root)
            }
            return binding.root
        }
    }

    private val itemListener: CloudMusicListAdapter.MusicActionListener = object : CloudMusicListAdapter.MusicActionListener {
        override fun onStop() {
            Logger2.log(TAG, "Stop music.")
            listener?.stop()
        }

        // Skips the download if the file already exists or the id is already in musicDownloading,
        // where add returns false for a duplicate. The short-circuit means an existing file never
        // adds its id to the set.
        override fun onDownload(position: Int, template: MusicCateBean) {
            if (FileUtils2.exists(template.rootPath) || synchronized(musicDownloading) { !musicDownloading.add(template.id) }) {
                Logger2.log(TAG, "file has downloaded.")
                return
            }
            Logger2.log(TAG, "Download file " + template.rootPath + ".")
            // The download runs on a worker thread, and the row position travels on the template
            // so the callbacks can find the row again.
            ThreadUtils.execute {
                template.position = position
                downloader?.download(template, this@MusicListViewPager)
            }
        }

        override fun onRemoveFavorite(bean: MusicCateBean?) {
            Logger2.log(TAG, "Remove favorite " + bean?.rootPath + ".")
            removeFavorite(bean)
        }

        override fun onPlay(bean: MusicCateBean?) {
            if (listener == null) {
                return
            }
            Logger2.log(TAG, "Try playing " + bean?.rootPath + ".")
            if (bean != null) {
                val rootPath = bean.rootPath
                // Builds the playable path the same way onSuccess does, by joining rootPath and
                // the file name FileUtils2 derives from it.
                listener!!.play(rootPath + File.separator + FileUtils2.getFileName(rootPath))
            }
        }

        override fun onUse(template: MusicCateBean) {
            Logger2.log(TAG, "On select file " + template.rootPath + ".")
            if (!TextUtils.isEmpty(template.rootPath)) {
                listener?.selectTemplate(template)
            }
        }

        override fun onAddFavorite(bean: MusicCateBean?) {
            Logger2.log(TAG, "Add favorite " + bean?.rootPath + ".")
            addFavorite(bean)
           listener?.onFavoriteAdded()
        }
    }

    /**
     * Ignores a bean whose id is already in favorites. Beans with a null id never match, so such a
     * bean can be added more than once.
     */
    private fun addFavorite(bean: MusicCateBean?) {
        if (bean == null) {
            return
        }
        for (b in favoritesList) {
            if (b.id != null && b.id == bean.id) {
                return
            }
        }

        // Sets the flag on every copy with the same id in all lists, including the favorites list
        // itself, so every page shows the heart state.
        for (item in musicLists) {
            if (item != null) {
                for (i in item) {
                    if (bean.id != null && bean.id == i.id) {
                        i.isFavorite = true
                    }
                }
            }
        }

        favoritesList.add(bean)
        // Page 0's list is the same object as favoritesList after updateTemplates, so adding to it
        // is enough and a notify redraws it.
        adapters[0]!!.notifyDataSetChanged()
        // The pager is rebuilt only while page 0 is visible, so the empty view toggles correctly.
        if (currentItem == 0) {
            musicListAdapter.notifyDataSetChanged()
        }
    }

    private fun removeFavorite(bean: MusicCateBean?) {
        if (bean == null) {
            return
        }
        for (b in favoritesList) {
            if (b.id != null && b.id == bean.id) {
                // Only the first match is removed. The break that follows is needed because
                // removing while iterating with for-each would throw on the next step.
                favoritesList.remove(b)
                adapters[0]?.updateData(musicLists[0])
                if (currentItem == 0) {
                    musicListAdapter.notifyDataSetChanged()
                }
                break
            }
        }

        // Clears the flag on every copy with this id in all lists, even when the bean was not
        // found in favorites.
        for (item in musicLists) {
            if (item != null) {
                for (i in item) {
                    if (bean.id != null && bean.id == i.id) {
                        i.isFavorite = false
                    }
                }
            }
        }
    }

    /**
     * Stores the whole favorites list as JSON under one preference key, replacing the previous
     * value.
     */
    private fun saveFavorites() {
        val str = JsonUtils.toJson(favoritesList)
        PreferenceUtils.putValue(AppContextHolder.getContext(), "config_pref", "sp_key_music_favorite", str)
    }

    /**
     * Returns null when nothing has been stored, since the default is the empty string.
     */
    private val favoriteList: List<MusicCateBean>?
        get() {
            val str = PreferenceUtils.getValue(
                AppContextHolder.getContext(),
                "config_pref",
                "sp_key_music_favorite",
                ""
            ) as String
            if (!TextUtils.isEmpty(str)) {
                return JsonUtils.fromJsonList(str, MusicCateBean::class.java)
            }
            return null
        }

    inner class PageChangeListener : OnPageChangeListener {

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            // The top pager's width and margin are cached once during a drag and stay unchanged
            // after that.
            if (scrolling) {
                if (topGroupWidth == 0) topGroupWidth = topGroupViewPager.width
                if (pageMargin == 0) pageMargin = topGroupViewPager.pageMargin
            }
        }

        override fun onPageSelected(position: Int) {
            selectedPage = position
            if (scrolling) {
            }
            // Page 0 is rebuilt and reloaded because favorites may have changed while another page
            // was shown. Other pages only redraw.
            if (position == 0) {
                musicListAdapter.notifyDataSetChanged()
                adapters[position]?.updateData(musicLists[position])
            } else {
                adapters[position]?.notifyDataSetChanged()
            }
            listener?.onTabSelected(position)
        }

        /**
         * Settling leaves scrolling unchanged; only idle clears it. A drag records the page it
         * started from in pendingPage.
         */
        override fun onPageScrollStateChanged(state: Int) {
            if (state == SCROLL_STATE_IDLE) {
                scrolling = false
            } else if (state == SCROLL_STATE_DRAGGING) {
                scrolling = true
                pendingPage = selectedPage
            }
        }
    }

    fun setListener(listener: PlaybackListener?) {
        this.listener = listener
    }

    /**
     * Must run before updateTemplates and before any favorite action, since those use the lateinit
     * adapter and favoritesList.
     */
    fun bind(activity: Activity?, topGroupViewPager: TopGroupViewPager) {
        this.activity = activity
        this.topGroupViewPager = topGroupViewPager
        this.musicListAdapter = MusicPagerAdapter()
        adapter = musicListAdapter
        addOnPageChangeListener(PageChangeListener())
        // Keeps up to three pages on each side alive, so their views and scroll positions survive
        // tab switches.
        offscreenPageLimit = 3
        favoritesList = ArrayList()
        val favorites = favoriteList
        if (favorites != null) {
            favoritesList.addAll(favorites)
        }
    }

    /**
     * Dropping the activity makes later download callbacks skip their UI work. onSuccess also
     * returns before playing anything.
     */
    fun release() {
        saveFavorites()
        for (adapter in adapters.values) {
            adapter?.release()
        }
        activity = null
        adapters.clear()
    }

    /**
     * Affects only the list of the visible page. refreshCurrentAdapter below does the same.
     */
    fun notifyCurrentAdapter() {
        val adapter = adapters[currentItem]
        adapter?.notifyDataSetChanged()
    }

    fun refreshCurrentAdapter() {
        val adapter = adapters[currentItem]
        adapter?.notifyDataSetChanged()
    }

    fun onReset() {
    }

    /**
     * Titles and lists are built from the same map, whose keys and values iterate in matching
     * order, so page i above 0 shows the i-th entry. For example, a map with two categories gives
     * three titles and three lists, and the pager then moves to page 1.
     */
    fun updateTemplates(mvTemplateMap: HashMap<String, out List<MusicCateBean>>) {
        tabTitles.clear()
        tabTitles.add("Favorites")
        tabTitles.addAll(mvTemplateMap.keys)

        musicLists.clear()
        // Flags are set before the lists are installed, so category pages show favorites on first
        // draw.
        markFavorites(mvTemplateMap)
        // Stores favoritesList itself, not a copy, so later add and remove calls change page 0's
        // data directly.
        musicLists.add(favoritesList)
        musicLists.addAll(mvTemplateMap.values)
        musicListAdapter.notifyDataSetChanged()
        if (musicLists.size > 1) {
            setCurrentItem(1)
        }
    }

    /**
     * Progress is applied only to the visible page's adapter, which locates the row by id and
     * position.
     */
    override fun onProgress(id: String?, position: Int, progress: Int) {
        Logger2.log(TAG, "download onProgress:$progress")
        activity?.runOnUiThread {
            adapters[currentItem]?.showProgressUpdate(id, position, progress)
        }
    }

    override fun onStart(id: String?, position: Int) {
        Log.d(TAG, "start download. $id")
        activity?.runOnUiThread {
            adapters[currentItem]?.showProgress(id, position)
        }
    }

    override fun onSuccess(id: String?, position: Int, path: String?) {
        // The downloaded file is expected inside the path folder, under the name derived from that
        // folder.
        val file  = path + File.separator + FileUtils2.getFileName(path)
        val duration = GxMediaUtil.getMediaInfo(file).duration
        Logger2.log(
            TAG, "download onFinish:" +
                    path + ", duration=" + duration +
                    ", current id: " + MusicPlayState.getSelectedMusic() + ", new:" + id + ", UI=" + ThreadUtils.isMainThread()
        )
        if (activity == null) {
            return
        }
        // A duration of zero or less is treated as an unusable file. The folder is deleted off the
        // main thread before the failure is reported.
        if (duration <= 0L) {
            Log.e(TAG, "download onFailure: cannot read duration!")
            GlobalScope.launch {
                FileUtils.deleteFile(path)
                notifyDownloadFailed(id, position, StringRes2.invalidMusicFile)
            }
            return
        }
        Log.d(TAG, "download success!")
        // Plays the new file only if it is still the selected music, stopping any current playback
        // first.
        listener?.let {
            if (MusicPlayState.isSelected(id)) {
                if (MusicPlayState.isPlaying()) {
                    it.stop()
                }
                it.play(file)
            }
        }
        // The id leaves the in-flight set, so a later tap can download it again.
        synchronized(musicDownloading) { musicDownloading.remove(id) }

        activity?.runOnUiThread {
            adapters[currentItem]?.refreshItem(id, position)
        }

    }

    override fun onFailure(id: String?, position: Int, message: String?) {
        synchronized(musicDownloading) { musicDownloading.remove(id) }
        Log.e(TAG, "download onFailure:$message")
        notifyDownloadFailed(id, position, StringRes2.downloadFailed)
    }

    override fun onExists(id: String?, position: Int, path: String?) {

    }

    /**
     * Clears the in-flight id, shows the given message, and turns the row back to its download
     * icon on the UI thread.
     */
    private fun notifyDownloadFailed(id: String?, position: Int, @StringRes stringRes: Int) {
        synchronized(musicDownloading) { musicDownloading.remove(id) }
        activity?.runOnUiThread {
            ToastUtils.show(
                context,
                resources.getString(stringRes)
            )
            adapters[currentItem]?.showDownloadIcon(id, position)
        }
    }

    /**
     * Only sets flags to true. Beans no longer in favorites keep whatever flag they already had.
     */
    private fun markFavorites(musicLists: HashMap<String, out List<MusicCateBean>>) {
        for (l in musicLists.values) {
            if (l != null) {
                for (b in l) {
                    for (f in favoritesList) {
                        if (b.id != null && b.id == f.id) {
                            b.isFavorite = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Ids of downloads in progress, read and changed from the UI and download threads, always
     * inside a lock on this set.
     */
    var musicDownloading = HashSet<String?>()


    private var topGroupWidth = 0
    private var pageMargin = 0
    private var scrolling = false
    private var pendingPage = -1
    private var selectedPage = -1

    companion object {
        private const val TAG = "MusicListViewPager"
    }
}
