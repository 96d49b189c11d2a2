/*
 * Shows a dialog that cannot be cancelled and pages through recommended templates in a banner.
 * Each page tints a rounded background with its own color and plays its video in its view holder.
 * Callers must call setItems and give the dialog a FragmentActivity owner before it is created,
 * because onCreate and setupBanner dereference both. A page selection animates the color, then a
 * main-thread coroutine waits for a fully visible page before it swaps players. The owner's resume
 * and pause events drive the current player, and dismiss cancels the coroutines, removes the
 * observer and destroys the adapter.
 */
package com.cydelor.home.main.recommend

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Bundle
import android.view.View
import androidx.core.view.get
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.AppConfigCache
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.view.banner.Banner
import com.cydelor.common.utils.AppContextHolder
import app.json.JsonUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.home.DialogResIds
import com.cydelor.home.HomeResourceIds
import com.cydelor.home.ThemeResIds
import indicator.DotIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import databinding.TemplatesRecommendBinding
import kotlin.coroutines.resume

class TemplatesRecommendDialog(context: Context) : Dialog(context, ThemeResIds.dialogTheme) {

    companion object {
        private const val TAG = "TemplatesRecommendDialog"

        /**
         * Turns a JSON array into items; a null result from the parser becomes an empty list.
         */
        fun parseItems(data: String): List<RecommendItemData> {
            return JsonUtils.fromJsonList(data, RecommendItemData::class.java) ?: emptyList()
        }
    }

    /**
     * Internal so that BannerPageChangeListener can hide the guide view through it.
     */
    internal val binding = TemplatesRecommendBinding.inflate(layoutInflater)
    private val scope = MainScope()
    private val dataAdapter by lazy { RecommendItemAdapter(context) }

    /**
     * Built once from application resources. Each page changes only its paint color, so an update
     * just needs backgroundView to redraw.
     */
    private val dialogBackground by lazy {
        val context = AppContextHolder.get()
        val radius = context.resources.getDimension(DialogResIds.dialogRadius)
        // The eight values give an x and a y radius for each of the four corners, all equal; with
        // no inset the shape is filled.
        val shape = RoundRectShape(
            floatArrayOf(
                radius, radius, radius, radius,
                radius, radius, radius, radius,
            ), null, null) // 外部圆角矩形
        ShapeDrawable().apply { this.shape = shape }
    }

    /**
     * Follows the owner activity, pausing the playing holder on ON_PAUSE and resuming it on
     * ON_RESUME. It is added in setupBanner and removed in dismiss.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                Logger2.d(TAG, "Lifecycle ON_RESUME! $currentHolder")
                currentHolder?.resume()
            }
            Lifecycle.Event.ON_PAUSE -> {
                Logger2.d(TAG, "Lifecycle ON_PAUSE! $currentHolder")
                currentHolder?.pause()
            }
            else -> {}
        }
    }

    private var items: List<RecommendItemData>? = null
    private var onTryListener: ((TemplateItem) -> Unit)? = null
    private var currentItem: RecommendItemData? = null
    private var colorAnimator: ValueAnimator? = null
    /**
     * The holder now playing; it is replaced inside the page-change coroutine and read by the
     * lifecycle observer.
     */
    private var currentHolder: PlayerViewHolder? = null

    init {
        setContentView(binding.root)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    /**
     * Polls every 50 ms on the main thread until the layout reports a fully visible page, then
     * returns that page's position. The check runs before each wait, so there are at most 11
     * checks. After the 11th wait of 50 ms (about 550 ms) it returns -1 instead.
     */
    private suspend fun findCompletelyVisibleItemPosition(
        container: Banner<RecommendItemData, RecommendItemAdapter>
    ): Int = suspendCancellableCoroutine { con ->
        con.invokeOnCancellation { }
        scope.launch(Dispatchers.Main) {
            var count = 0
            while (con.isActive) {
                val position = getLastCompletelyVisibleItemPosition(container)
                if (position != -1) {
                    con.resume(position)
                    break
                }
                delay(50)
                count++
                if (count > 10){
                    Logger2.d(TAG, "findCompletelyVisibleItemPosition. Timeout")
                    con.resume(-1)
                    break
                }
                Logger2.d(TAG, "findCompletelyVisibleItemPosition. $count")
            }
        }
    }

    /**
     * Reads the RecyclerView that is ViewPager2's first child. A missing layout manager yields 0,
     * and -1 comes back while no page is fully in view, which the poll above retries.
     */
    private fun getLastCompletelyVisibleItemPosition(banner: Banner<RecommendItemData, RecommendItemAdapter>): Int {
        // 获取 RecyclerView
        val recyclerView = banner.viewPager2?.get(0) as RecyclerView
        // 获取 LayoutManager
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
        // 获取最后一个完全可见的 item 的位置
        return layoutManager?.findLastCompletelyVisibleItemPosition() ?: 0
    }

    private fun setupBanner(banner: Banner<RecommendItemData, RecommendItemAdapter>) {
        dataAdapter.setData(items)
        val indicator = DotIndicator(banner.context)
        indicator.setPageSize(items!!.size)
        banner.setIndicator(indicator, true)
        // With only one page the dots are hidden, but INVISIBLE keeps their space in the layout.
        if (items!!.size <= 1) {
            indicator.indicatorView.visibility = View.INVISIBLE
        }
        banner.setPageMargins(23, 20)
        banner.autoPlay = false
        banner.addOnPageChangeListener(BannerPageChangeListener(banner, this))
        val activity = ownerActivity!! as FragmentActivity
        activity.lifecycle.addObserver(lifecycleObserver)
        banner.setAdapter(dataAdapter)

        // 初始化背景色和文本颜色
        val firstItem = items?.getOrNull(0)
        // The first page's color is applied at once, and the first selection is posted so it runs
        // after the banner has been laid out. At that point currentItem is still null, so the call
        // sets the color without animating and starts the first player.
        if (firstItem != null) {
            // An item with no color gives 0, which is fully transparent; a color that cannot be
            // parsed gives the fallback from parseColorOrDefault.
            val color = firstItem.color?.let { parseColorOrDefault(it) } ?: 0
            dialogBackground.paint.color = color
            binding.backgroundView.background = dialogBackground
            binding.nameText.setTextColor(colorStateList(color))
            binding.root.post { updateSelectedPage(banner, 0) }
        }
    }

    internal fun updateSelectedPage(
        banner: Banner<RecommendItemData, RecommendItemAdapter>,
        position: Int
    ) {
        Logger2.d(TAG, "onPageSelected. position=${position}")
        // Out-of-range positions are ignored, so a stray callback changes neither the color nor
        // the player.
        if (position < 0 || position >= items!!.size) return

        val oldItem = currentItem
        val item = items?.getOrNull(position) ?: return
        currentItem = item

        // 渐变背景色
        colorAnimator?.cancel()
        val fromColor = oldItem?.color?.let { parseColorOrDefault(it) }
        val toColor = item.color?.let { parseColorOrDefault(it) } ?: 0
        // Example: paging from a red item to a blue one animates red to blue over 500 ms. If there
        // is no previous item, or the previous item has no color, the new color is set directly.
        if (fromColor != null) {
            ValueAnimator.ofArgb(fromColor, toColor).apply {
                setDuration(500)
                addUpdateListener {
                    val color = it.animatedValue as Int
                    dialogBackground.paint.color = color
                    binding.backgroundView.postInvalidate()
                }
                start()
                colorAnimator = this
            }
        } else {
            dialogBackground.paint.color = toColor
            binding.backgroundView.postInvalidate()
        }
        binding.nameText.setTextColor(colorStateList(toColor))

        // 切换播放器
        val recyclerView = banner.viewPager2?.get(0) as RecyclerView
        // Players switch only once a page is fully visible, because the target holder may not be
        // laid out yet. Release and play happen only when the holder found differs from the
        // previous one, so finding the same page again does not restart its video.
        scope.launch {
            // 等待目标项完全可见后再获取对应的 ViewHolder
            val tempPosition = findCompletelyVisibleItemPosition(banner)
            // Read after the wait, so a holder that another page change started meanwhile is the
            // one released here.
            val prev = currentHolder
            currentHolder = recyclerView.findViewHolderForAdapterPosition(tempPosition) as PlayerViewHolder?
            Logger2.d(TAG, "onPageSelected. prev=$prev , current=$currentHolder, tempPosition=$tempPosition")
            if (prev == null || prev !== currentHolder) {
                prev?.release()
                val videoUrl = currentItem?.videoUrl
                currentHolder?.play(videoUrl)
            }
        }
    }

    /**
     * Any string that Color.parseColor rejects falls back to one fixed opaque color instead of
     * throwing.
     */
    private fun parseColorOrDefault(colorString: String): Int {
        return try {
            Color.parseColor(colorString)
        } catch (ignore: Exception) {
            Color.parseColor("#FF1E1F24")
        }
    }

    fun setItems(value: List<RecommendItemData>?) {
        // Entries without a template are dropped, which is what lets the try button use
        // template!!.
        items = value?.filter { it.template != null }?.toList()
    }

    override fun dismiss() {
        super.dismiss()
        // Cancelling the scope stops any pending visibility poll and player switch. When
        // ownerActivity is null, removing the observer is skipped.
        scope.cancel()
        val activity = ownerActivity as FragmentActivity?
        activity?.lifecycle?.removeObserver(lifecycleObserver)
        dataAdapter.destroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.closeButton.setOnClickListener {
            dismiss()
        }

        // 加载封面
        binding.root.findViewById<Banner<RecommendItemData, RecommendItemAdapter>>(HomeResourceIds.vp_covers)
            .also { this.setupBanner(it) }

        // Passes the shown item's template to the listener and then closes; with no item selected
        // it just closes.
        binding.tryButton.setOnClickListener {
            Logger2.d(TAG, "Try clicked! $currentItem")
            currentItem?.let { onTryListener?.invoke(it.template!!) }
            dismiss()
        }

        // 显示一次使用帮助
        if (items!!.size > 1) {
            // The flag is set in AppConfigCache before the guide is shown, so the guide appears
            // only the first time a dialog with more than one page is created. The banner listener
            // hides it on the first drag.
            val appStorage = AppConfigCache
            if (!appStorage.isHomeTemplatesHelpShown) {
                appStorage.isHomeTemplatesHelpShown = true
                binding.guideView.visibility = View.VISIBLE
            }
        }
    }

    fun setOnTryListener(listener: ((TemplateItem) -> Unit)?) {
        onTryListener = listener
    }
}
