/*
 * Stacks a ShareVideoPlayView and a plain list of recommended template names in one scrolling
 * column, passing the share calls and lifecycle events through to the inner view. The host calls
 * setData first, which also takes the template id that refreshRecommend later leaves out of the
 * list. setRecommendData sizes the video and fills the list. Each scroll change goes to the
 * listener, with the video's height as the range.
 */
package com.cydelor.edit.save.view

import android.content.Context
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.cydelor.base.recommend.RecoAlgorithm
import com.cydelor.edit.save.CombineShareActivity
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem

/**
 * Share content with recommendations: the video and its share channels on top, the recommended
 * templates below; scrolling reports how far the page moved (0..range) to the host.
 */
class NewStyleShareView(context: Context) : ScrollView(context),
    CombineShareActivity.ShareSurface, DefaultLifecycleObserver {

    /**
     * Gets the scroll offset together with the video's current height, so the host can work out
     * how far past the video the page has moved.
     */
    interface ScrollListener {
        fun onScroll(scrollY: Int, range: Int)
    }

    private val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val videoView = ShareVideoPlayView(context)
    private val recommendList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var scrollListener: ScrollListener? = null
    private var data: TemplateGroup? = null
    private var templateId = ""

    init {
        addView(content)
        content.addView(videoView)
        content.addView(recommendList)
        // The range is the video's height, raised to at least 1 so an unmeasured video (height 0)
        // never gives a zero range; for example, scrollY 300 with a 900 px video reports 300 of
        // 900.
        setOnScrollChangeListener { _, _, y, _, _ ->
            scrollListener?.onScroll(y, videoView.height.coerceAtLeast(1))
        }
    }

    fun setData(path: String, templateName: String, from: String?, ratio: Float, category: Int) {
        // The id is the text after the last '_': "summer_beach_1024" gives "1024", and a name with
        // no '_' stays whole. refreshRecommend compares it with each resId as text.
        templateId = templateName.substringAfterLast('_')
        // The inner view gets a one-path list, and its logo is always shown here.
        videoView.setData(listOf(path), templateName, from, ratio, true, category)
    }

    fun initShareChannel() = videoView.initShareChannel()

    fun showContent(play: Boolean, showChannels: Boolean) = videoView.showContent(play, showChannels)

    /** The video takes most of the page's height (given by [pageHeight]); the list follows. */
    fun setRecommendData(data: TemplateGroup, pageHeight: () -> Int) {
        this.data = data
        // The video gets two thirds of the page height (1800 gives 1200); a zero or negative
        // result, as from a page not yet measured, falls back to wrapping the video.
        val height = pageHeight() * 2 / 3
        videoView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            if (height > 0) height else LinearLayout.LayoutParams.WRAP_CONTENT)
        // A null resource list shows as an empty list.
        showRecommend(data.resourceList.orEmpty())
    }

    fun setScrollListener(listener: ScrollListener?) {
        scrollListener = listener
    }

    /** After a dislike, the list is read again from the recommender, without the saved template. */
    fun refreshRecommend() {
        showRecommend(RecoAlgorithm.getRecommendList().filter { it.resId.toString() != templateId })
    }

    private fun showRecommend(items: List<TemplateItem>) {
        // Every call clears the rows first, so repeated refreshes do not stack entries.
        recommendList.removeAllViews()
        items.forEach { item ->
            recommendList.addView(TextView(context).apply {
                // A row shows the template's display name, or its id when there is no name.
                text = item.resShowName ?: item.resId.toString()
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(24, 24, 24, 24)
            })
        }
    }

    /**
     * Playback follows the host's lifecycle through the inner view.
     */
    override fun onResume(owner: LifecycleOwner) = videoView.onResume(owner)
    override fun onPause(owner: LifecycleOwner) = videoView.onPause(owner)
    override fun onDestroy(owner: LifecycleOwner) = videoView.onDestroy(owner)
}
