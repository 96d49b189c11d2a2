package listener

import androidx.recyclerview.widget.RecyclerView

/**
 * Page events of a [com.cydelor.base.view.banner.Banner]; positions are real data positions.
 */
interface OnPageChangeListener {
    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
    fun onPageSelected(position: Int)
    fun onPageScrollStateChanged(state: Int)

    /** A page's holder has been recycled and may be freed. */
    fun onViewRecycled(holder: RecyclerView.ViewHolder?) {}
}
