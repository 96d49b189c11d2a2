/*
 * Page events reach pageDispatcher both from the ViewPager2 callback and from the adapter. The
 * dispatcher turns adapter positions into real positions, moves the indicator and fans each event
 * out to the added listeners. Auto play is one Runnable on a main-looper Handler that reposts
 * itself. startLoop removes any pending post before posting, so at most one is queued, and a
 * finger down stops the loop while lifting restarts it. setAdapter, setBannerData and setIndicator
 * each push the adapter's real count to the indicator, so the dots match whatever order they are
 * called in.
 */
package com.cydelor.base.view.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import banneradapter.BaseBannerAdapter
import indicator.DotIndicator
import listener.OnBannerListener
import listener.OnPageChangeListener

/**
 * Horizontal carousel on a ViewPager2: pages come from a [BaseBannerAdapter], an optional dot
 * indicator follows the current page, and with auto loop on the pages advance every
 * [loopTime] ms, wrapping from the last to the first.
 */
class Banner<T, BA : BaseBannerAdapter<T, *>> @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Created with the banner and added in init as a full-size child.
     */
    var viewPager2: ViewPager2? = ViewPager2(context)
        private set
    private var bannerIndicator: DotIndicator? = null
    private var bannerAdapter: BA? = null
    val indicator: DotIndicator?
        get() = bannerIndicator
    var autoPlay = true
    var loopTime = 3000L

    /** True once the user has dragged the pages by hand. */
    var userDragHappened = false
        private set

    private val listeners = mutableListOf<OnPageChangeListener>()
    private var bannerListener: OnBannerListener<T>? = null
    private val loopHandler = Handler(Looper.getMainLooper())
    /**
     * Worked number: with 5 items, item 4 advances to (4 + 1) % 5 = 0. With auto play off or fewer
     * than 2 items, the task stops reposting, and only a later startLoop resumes it.
     */
    private val loopTask = object : Runnable {
        override fun run() {
            val pager = viewPager2 ?: return
            val count = bannerAdapter?.itemCount ?: 0
            if (autoPlay && count > 1) {
                pager.currentItem = (pager.currentItem + 1) % count
                loopHandler.postDelayed(this, loopTime)
            }
        }
    }

    /**
     * Every dispatch iterates over a copy of the list, so a listener that adds another listener
     * during a callback does not disturb the loop.
     */
    private val pageDispatcher = object : OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) =
            listeners.toList().forEach { it.onPageScrolled(realPosition(position), positionOffset, positionOffsetPixels) }

        override fun onPageSelected(position: Int) {
            bannerIndicator?.setCurrentPosition(realPosition(position))
            listeners.toList().forEach { it.onPageSelected(realPosition(position)) }
        }

        override fun onPageScrollStateChanged(state: Int) {
            // Nothing resets this flag, so after the first drag it stays true for the life of the
            // banner.
            if (state == ViewPager2.SCROLL_STATE_DRAGGING) userDragHappened = true
            listeners.toList().forEach { it.onPageScrollStateChanged(state) }
        }

        // This event comes only through the adapter's page listener, since the pager callback has
        // no such method.
        override fun onViewRecycled(holder: RecyclerView.ViewHolder?) =
            listeners.toList().forEach { it.onViewRecycled(holder) }
    }

    init {
        addView(viewPager2, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The !! cannot fail here, because the pager was created with the banner just above.
        viewPager2!!.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) =
                pageDispatcher.onPageScrolled(position, positionOffset, positionOffsetPixels)

            override fun onPageSelected(position: Int) = pageDispatcher.onPageSelected(position)

            override fun onPageScrollStateChanged(state: Int) = pageDispatcher.onPageScrollStateChanged(state)
        })
    }

    /**
     * Without an adapter, the raw pager position is passed on unchanged.
     */
    private fun realPosition(position: Int): Int = bannerAdapter?.getRealPosition(position) ?: position

    val currentItem: Int
        get() = viewPager2?.currentItem ?: 0

    fun setAdapter(adapter: BA) {
        this.bannerAdapter = adapter
        adapter.pageListener = pageDispatcher
        // A banner listener set before any adapter existed is handed over now.
        bannerListener?.let { adapter.setOnBannerListener(it) }
        viewPager2?.adapter = adapter
        // The dots count real pages, not the adapter's item count.
        bannerIndicator?.setPageSize(adapter.getRealCount())
    }

    /** Sets the adapter and shows the indicator only when [showIndicator] is true. */
    fun bindAdapter(adapter: BA, showIndicator: Boolean) {
        // Binding the same adapter again changes only the indicator's visibility.
        if (this.bannerAdapter !== adapter) setAdapter(adapter)
        bannerIndicator?.visibility = if (showIndicator) VISIBLE else GONE
    }

    fun setBannerData(list: List<T>?) {
        bannerAdapter?.setData(list)
        bannerIndicator?.setPageSize(bannerAdapter?.getRealCount() ?: 0)
        // New data restarts the timer, so the next advance comes one full loopTime later.
        startLoop()
    }

    fun setOnBannerListener(listener: OnBannerListener<T>?) {
        bannerListener = listener
        bannerAdapter?.setOnBannerListener(listener)
    }

    fun addOnPageChangeListener(listener: OnPageChangeListener) {
        listeners.add(listener)
    }

    @JvmOverloads
    fun setIndicator(indicator: DotIndicator, attachToBanner: Boolean = true) {
        // A replaced indicator is first removed from the banner.
        bannerIndicator?.let { removeView(it) }
        bannerIndicator = indicator
        if (attachToBanner) {
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            lp.bottomMargin = dp(8f)
            addView(indicator, lp)
        }
        // A detached indicator still gets its page size; the caller places it.
        indicator.setPageSize(bannerAdapter?.getRealCount() ?: 0)
    }

    fun setAutoLoop(loop: Boolean) {
        autoPlay = loop
    }

    /**
     * Shows the neighbouring pages beside the current one: [sideWidth] dp of each neighbour,
     * [pageMargin] dp between pages, neighbours scaled to [scale].
     */
    fun setGalleryEffect(sideWidth: Int, pageMargin: Int, scale: Float) {
        val pager = viewPager2 ?: return
        // The first child of a ViewPager2 is its internal RecyclerView.
        val rv = pager.getChildAt(0) as RecyclerView
        // For example, sideWidth 20 and pageMargin 10 pad each side by 30 dp. With clipToPadding
        // off, the neighbours draw into that padding.
        val padding = dp((sideWidth + pageMargin).toFloat())
        rv.setPadding(padding, 0, padding, 0)
        rv.clipToPadding = false
        // Keeping one page on each side laid out lets the neighbours show.
        pager.offscreenPageLimit = 1
        val transformer = CompositePageTransformer()
        transformer.addTransformer(MarginPageTransformer(dp(pageMargin.toFloat())))
        if (scale < 1f) {
            // Worked number: with scale 0.8, a page at position 0 keeps 1.0, one at ±0.5 gets 0.8
            // + 0.2 × 0.5 = 0.9, and one at ±1 or beyond gets 0.8. Only the height is scaled.
            transformer.addTransformer { page, position ->
                val s = scale + (1 - scale) * (1 - Math.abs(position).coerceAtMost(1f))
                page.scaleY = s
            }
        }
        pager.setPageTransformer(transformer)
    }

    /** Gallery effect with neighbours at full size. */
    fun setPageMargins(sideWidth: Int, pageMargin: Int) = setGalleryEffect(sideWidth, pageMargin, 1f)

    fun start() = startLoop()

    fun stop() = stopLoop()

    /**
     * Removing first keeps repeated calls from stacking posts.
     */
    fun startLoop() {
        loopHandler.removeCallbacks(loopTask)
        if (autoPlay) loopHandler.postDelayed(loopTask, loopTime)
    }

    fun stopLoop() {
        loopHandler.removeCallbacks(loopTask)
    }

    /**
     * Afterwards no added listener hears page events, and the adapter is released.
     */
    fun destroy() {
        stopLoop()
        listeners.clear()
        bannerAdapter?.release()
    }

    /**
     * The banner sees touches here before its pages, so the pause works even when a page consumes
     * the touch. The event is always passed on.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A finger on the banner pauses the loop until it is lifted.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> stopLoop()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startLoop()
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Adding 0.5 rounds to the nearest pixel, so 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    private fun dp(v: Float): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
}
