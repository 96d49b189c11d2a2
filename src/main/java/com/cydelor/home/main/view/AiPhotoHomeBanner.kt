/*
 * Drives a looping, auto-playing video banner of templates on the home screen and ties it to a
 * lifecycle owner. bind fills the adapter, configures the banner and registers a lifecycle
 * observer. Each page selection, whether initial, user-driven or restored on start, flows through
 * selectPosition and playOnPageSelected. That path waits for a fully visible page, releases the
 * previous holder's video and plays the selected item's video. The lifecycle observer pauses
 * auto-looping on stop. On start it resumes only after the first playback has happened, and it
 * cancels all coroutines on destroy.
 */
package com.cydelor.home.main.view

import android.view.View
import androidx.core.view.get
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import com.cydelor.base.bean.BannerItem
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.view.banner.Banner
import com.cydelor.common.utils.Logger2
import indicator.DotIndicator
import listener.OnBannerListener
import listener.OnPageChangeListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class AiPhotoHomeBanner(
    private val banner: Banner<BannerItem, AiPhotoHomeBannerAdapter>,
    private val owner: LifecycleOwner
) {

    private var templateClickListener: ((TemplateItem) -> Unit)? = null
    /**
     * Positions already reported to analytics, so each page logs main_banner_show at most once per
     * instance.
     */
    private val selectedPositions: MutableSet<Int> = mutableSetOf()
    /**
     * The same listener is given to the adapter and to the banner, so clicks from either reach
     * onItemClick.
     */
    private val itemClickListener = OnBannerListener<BannerItem> { data, pos -> onItemClick(data, pos) }

    private val bannerDataAdapter: AiPhotoHomeBannerAdapter by lazy {
        AiPhotoHomeBannerAdapter(itemClickListener)
    }
    /**
     * Main-thread scope for all waiting and playback work; it is cancelled only on ON_DESTROY.
     */
    private val scope = MainScope()
    /**
     * Completed by the first playOnPageSelected run; ON_START waits on it so auto-looping never
     * starts before a video has been set up.
     */
    private val visibleState = CompletableDeferred<Boolean>()

    /**
     * Holder whose video is playing, compared with the newly found holder to avoid restarting the
     * same video.
     */
    private var currentHolder: AiPhotoBannerHolder? = null
    private var currentItem: BannerItem? = null
    /**
     * Set by ON_STOP and read once by the next ON_START to decide whether the current item must be
     * re-selected.
     */
    private var stopped = false

    private val lifecycleObserver = LifecycleEventObserver { source, event ->
        onLifecycleEvent(source, event)
    }

    fun bind(data: TemplateGroup) {
        // An empty group returns before the adapter, indicator or lifecycle observer are set up,
        // so lifecycle events are never handled.
        val allData = data.toBannerItems()
        if (allData.isEmpty()) {
            Logger2.log(TAG, "No Banner Data.")
            return
        }

        bannerDataAdapter.setData(allData)
        banner.setAdapter(bannerDataAdapter)
        banner.setOnBannerListener(itemClickListener)

        val indicator = DotIndicator(banner.context)
        banner.setIndicator(indicator, true)
        // With a single item the dots are hidden but still take up their space.
        if (allData.size <= 1) indicator.indicatorView.visibility = View.INVISIBLE

        banner.setGalleryEffect(21, 14, 1f)
        banner.setAutoLoop(true)
        banner.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onViewRecycled(holder: RecyclerView.ViewHolder?) {}
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {}
            override fun onPageSelected(position: Int) {
                // Analytics key joins the group name with spaces turned into underscores and the
                // resId: group "Pro Looks", resId 7 gives "Pro_Looks_7"; a null group name gives
                // "none_7".
                if (!selectedPositions.contains(position) && position in allData.indices) {
                    val data = allData[position]
                    val templateItem = data.templateOf()!!
                    val groupName = templateItem.groupName ?: "none"
                    val templateId = templateItem.resId
                    val templates = "${groupName.replace(" ", "_")}_${templateId}"
                    Analytics.logEvent("main_banner_show", mapOf("templates" to templates))
                    Logger2.log(TAG, "Banner position: $position, templateItem: $templateItem")
                    selectedPositions.add(position)
                }
                // Smooth selection defers playback until the swipe settles to SCROLL_STATE_IDLE.
                selectPosition(banner, position, true)
            }
        })

        owner.lifecycle.addObserver(lifecycleObserver)
        // Posted so the first page is played after the banner has laid out its pages, without
        // waiting for a scroll.
        banner.post {
            selectPosition(banner, 0, false)
        }
    }

    fun setTemplateClickListener(listener: ((TemplateItem) -> Unit)?) {
        templateClickListener = listener
    }

    private fun onItemClick(data: BannerItem, position: Int) {
        data.data.template?.let { templateClickListener?.invoke(it) }
    }

    private fun onLifecycleEvent(
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                Logger2.log(TAG, "OnStart-> $stopped , data: $currentItem ")
                // Captured before the reset: only a return from a stop re-selects the remembered
                // item, while the first start just waits for the initial playback.
                val visibleOnStart = stopped
                stopped = false
                scope.launch {
                    if (!visibleState.isCompleted) {
                        visibleState.await()
                    }
                    if (visibleOnStart) {
                        currentItem?.let { item ->
                            val position = bannerDataAdapter.getDataList()?.indexOf(item) ?: -1
                            Logger2.log(TAG, "OnStart-> Banner position: $position, data: $item")
                            if (position >= 0) {
                                selectPosition(banner, position, false)
                            }
                        }
                    }
                    banner.start()
                }
            }
            Lifecycle.Event.ON_STOP -> {
                Logger2.log(TAG, "OnStop-> $stopped , data: $currentItem ")
                stopped = true
                banner.stop()
                // Runs on every stop; ON_START does not rebuild the adapter before re-selecting.
                bannerDataAdapter.destroy()
            }
            Lifecycle.Event.ON_DESTROY -> {
                banner.destroy()
                source.lifecycle.removeObserver(lifecycleObserver)
                // Cancelling the scope also abandons an ON_START coroutine still waiting on
                // visibleState.
                scope.cancel()
            }
            else -> {}
        }
    }

    private var scrollIdleListener: (() -> Unit)? = null
    private val scrollListener =  object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            Logger2.log(TAG, "Scroll State Changed: $newState")
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scrollIdleListener?.invoke()
            }
        }
    }

    private fun setScrollIdleListener(view: RecyclerView, listener: () -> Unit) {
        // Only the latest callback is kept, so a newer smooth selection replaces an older pending
        // one.
        scrollIdleListener = listener
        // Removing first keeps the single listener from being registered twice on the same
        // RecyclerView.
        view.removeOnScrollListener(scrollListener)
        view.addOnScrollListener(scrollListener)
    }

    // Retries up to 10 times, 50 ms apart, until a page is completely visible.
    private suspend fun findCompletelyVisibleItemPosition(
        banner: Banner<BannerItem, *>
    ): Int = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation {}
        scope.launch(Dispatchers.Main) {
            if (!continuation.isActive) return@launch
            var pos = banner.lastCompletelyVisiblePosition()
            if (pos != RecyclerView.NO_POSITION) {
                continuation.resume(pos)
                return@launch
            }
            delay(50)
            var count = 0
            // Worst case before giving up is 50 ms plus ten checks each followed by 50 ms, about
            // 550 ms, after which NO_POSITION is returned.
            while (++count <= 10) {
                Logger2.log(TAG, "findCompletelyVisibleItemPosition. ${count}")
                if (!continuation.isActive) return@launch
                pos = banner.lastCompletelyVisiblePosition()
                if (pos == RecyclerView.NO_POSITION) {
                    delay(50)
                    continue
                }
                break
            }
            if (count > 10) {
                Logger2.log(TAG, "findCompletelyVisibleItemPosition. Timeout")
                continuation.resume(RecyclerView.NO_POSITION)
                return@launch
            }
            continuation.resume(pos)
        }
    }

    private fun Banner<BannerItem, *>.lastCompletelyVisiblePosition(): Int {
        // Child 0 of the ViewPager2 is taken as its inner RecyclerView, whose layout manager
        // reports visibility.
        val view = this.viewPager2?.get(0) as RecyclerView
        val layoutManager = view.layoutManager as LinearLayoutManager?
        return layoutManager?.findLastCompletelyVisibleItemPosition() ?: 0
    }

    private fun selectPosition(
        banner: Banner<BannerItem, AiPhotoHomeBannerAdapter>,
        position: Int,
        smooth: Boolean
    ) {
        Logger2.log(TAG, "onPageSelected. position=$position")

        // Out-of-range positions return early and leave both currentItem and playback unchanged.
        if (position !in 0 until bannerDataAdapter.getRealCount()) return
        // currentItem is updated before playback so the video URL and the ON_START restore both
        // use this item.
        currentItem = bannerDataAdapter.getItemData(position)

        val view = banner.viewPager2?.get(0) as RecyclerView
        if (smooth) {
            setScrollIdleListener(view) {
                Logger2.log(TAG, "OnIdle -> onPageSelected. position=$position")
                playOnPageSelected(banner, view)
            }
        } else {
            playOnPageSelected(banner, view)
        }
    }

    private fun playOnPageSelected(
        banner: Banner<BannerItem, AiPhotoHomeBannerAdapter>,
        view: RecyclerView
    ) {

        scope.launch {
            // The previous holder is read before suspending, because the lookup below can take up
            // to about half a second.
            val prevHolder = currentHolder
            val tempPosition = findCompletelyVisibleItemPosition(banner)
            // The holder is found by adapter position, which for the looping banner can differ
            // from the real data index.
            currentHolder = view.findViewHolderForAdapterPosition(tempPosition) as AiPhotoBannerHolder?
            Logger2.log(TAG, "onPageSelected. prev=$prevHolder , current=$currentHolder, tempPosition=$tempPosition")

            // Re-selecting the page that is already playing keeps its video running instead of
            // restarting it.
            if (prevHolder == currentHolder && prevHolder?.isPlaying == true) {
                return@launch
            }

            prevHolder?.release()
            currentHolder?.play(currentItem?.videoUrl())
            // Only the first call completes the deferred; later calls leave it unchanged.
            visibleState.complete(true)
        }
    }

    companion object {
        private const val TAG = "AiPhotoHomeBanner"
    }
}
