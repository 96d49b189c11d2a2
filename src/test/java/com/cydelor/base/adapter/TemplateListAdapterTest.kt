/*
 * Checks that TemplateListAdapter shows a group's templates in a two-column staggered grid,
 * followed by a logo footer, and passes the clicked item on. The RecyclerView is measured and laid
 * out by hand inside a Robolectric activity so that its children exist. The test then inspects the
 * footer's layout params and view holder type, and clicks the second template.
 */
package com.cydelor.base.adapter

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.cydelor.common.utils.ClickGuard
import com.cydelor.store.extension.model.TemplateExtra
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TemplateListAdapterTest {

    @Test
    fun showsTheGroupsTemplatesWithTheFooterAndHandsOnTheClickedOne() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // One square template and one portrait template, taken from the video ratios in their
        // extras.
        val square = TemplateItem(id = 1, resId = 11).apply { extraObject = TemplateExtra(videoRatio = "1:1", fileName = null, resDep = null) }
        val portrait = TemplateItem(id = 2, resId = 12).apply { extraObject = TemplateExtra(videoRatio = "9:16", fileName = null, resDep = null) }
        val group = TemplateGroup(id = 7, groupName = "Trending").apply { resourceList = mutableListOf(square, portrait) }
        val clicks = mutableListOf<Pair<Int, TemplateItem>>()
        // The click lambda receives the position and the item. The third argument is ignored.
        val adapter = TemplateListAdapter(1, group) { position, item, _ -> clicks += position to item }
        val list = RecyclerView(activity).apply {
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            this.adapter = adapter
        }
        activity.setContentView(list)
        // Exact measure specs and a manual layout make the RecyclerView create and place its
        // children without a real drawing pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 2000)
        shadowOf(Looper.getMainLooper()).idle()

        // two template rows and the logo footer across both columns
        assertEquals(3, list.childCount)
        // The footer follows the two template items, at index 2.
        val footer = list.getChildAt(2)
        // A full-span footer stretches across both columns.
        assertTrue((footer.layoutParams as StaggeredGridLayoutManager.LayoutParams).isFullSpan)
        assertTrue(list.getChildViewHolder(footer) is TemplateListAdapter.LogoViewHolder)

        // ClickGuard is reset just before the click.
        ClickGuard.reset()
        list.getChildAt(1).performClick()
        // Child 1 is the portrait item at adapter position 1, and exactly one click was passed on.
        assertEquals(listOf(1 to portrait), clicks)
    }
}
