/*
 * Forwards page events from the recommendation banner to its dialog. A selected page makes the
 * dialog switch its color and player, and scrolling caused by a user drag hides the dialog's
 * one-time guide view. Recycle and scroll-state events are ignored.
 */
package com.cydelor.home.main.recommend

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.view.banner.Banner
import listener.OnPageChangeListener

/**
 * Banner 页面切换监听器
 */
class BannerPageChangeListener(
    private val banner: Banner<RecommendItemData, RecommendItemAdapter>,
    private val dialog: TemplatesRecommendDialog
) : OnPageChangeListener {
    override fun onViewRecycled(holder: RecyclerView.ViewHolder?) {
        // 页面绑定视图时的回调
    }

    override fun onPageScrollStateChanged(state: Int) {
        // 页面滚动状态改变时的回调
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // 页面滚动时的回调
        if (banner.userDragHappened) {
            dialog.binding.guideView.visibility = View.GONE
        }
    }

    override fun onPageSelected(position: Int) {
        // 页面选中时的回调
        dialog.updateSelectedPage(banner, position)
    }
}
