/*
 * Checks that the recommend dialog's banner keeps only the visible page's video playing when the
 * pages are swiped forward and straight back. Both items point their videos at a local socket that
 * never answers. The page-change listener is called by hand while the pages are shifted to mimic
 * the swipe.
 */
package com.cydelor.home.main.recommend

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.view.banner.Banner
import com.cydelor.home.HomeResourceIds
import com.cydelor.store.extension.model.TemplateItem
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TemplatesRecommendDialogTest {

    @Test
    fun swipingOnAndStraightBackLeavesOnlyTheShownPagePlaying() {
        // A video host that never answers, so a started player stays playing.
        val host = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = TemplatesRecommendDialog(activity)
        dialog.setOwnerActivity(activity)
        // Two items, ids 1 and 2, each have a video URL on that port.
        dialog.setItems((1..2).map {
            RecommendItemData(it, "t$it", "#FF0000", TemplateItem(id = it, videoPreviewUrl = "https://127.0.0.1:${host.localPort}/$it.mp4"))
        })
        dialog.show()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(1))
        val banner = dialog.findViewById<Banner<RecommendItemData, RecommendItemAdapter>>(HomeResourceIds.vp_covers)
        val pages = banner.viewPager2!!.getChildAt(0) as RecyclerView
        fun holder(position: Int) = pages.findViewHolderForAdapterPosition(position) as PlayerViewHolder
        // step is the distance from page 0 to page 1, so shifting every child by step moves the
        // pages by exactly one.
        val step = holder(1).itemView.left - holder(0).itemView.left
        val pageChanges = BannerPageChangeListener(banner, dialog)
        val main = Handler(Looper.getMainLooper())
        // The second page is whole when the first change looks, the first page again when the
        // second change looks, which has begun waiting before the first change is done.
        pages.offsetChildrenHorizontal(-step)
        pageChanges.onPageSelected(1)
        // The shift back is posted from inside another post, so it runs after every task queued at
        // this point, including any that the first page change queued.
        main.post { main.post { pages.offsetChildrenHorizontal(step) } }
        pageChanges.onPageSelected(0)
        looper.idle()
        assertFalse(holder(1).isPlaying)
        assertTrue(holder(0).isPlaying)
        host.close()
        dialog.dismiss()
    }
}
