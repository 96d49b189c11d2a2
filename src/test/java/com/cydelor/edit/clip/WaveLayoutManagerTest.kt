/*
 * Checks that WaveLayoutManager moves its children by exactly the scrolled distance and reports
 * that distance as a negative scroll offset. A RecyclerView of twenty 100×50 items is measured and
 * laid out by hand at 400×50, so about four items are placed, and is then scrolled 30 px
 * horizontally.
 */
package com.cydelor.edit.clip

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaveLayoutManagerTest {

    @Test
    fun aScrollStepPlacesTheItemsAtTheNewOffset() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layoutManager = WaveLayoutManager(activity).apply { setProgressFactor(5f) }
        val list = RecyclerView(activity).apply {
            this.layoutManager = layoutManager
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 20
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(100, 50) }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            }
        }
        // Exact measure and layout run the layout manager's first pass without a window, so child
        // 0 exists before the scroll.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 50)
        val before = list.getChildAt(0).left
        list.scrollBy(30, 0)
        // Scrolling 30 px right gives an offset of -30, and the first child's left edge moves 30
        // px lower than it was.
        assertEquals(-30, layoutManager.getScrollOffset())
        assertEquals(before - 30, list.getChildAt(0).left)
    }
}
