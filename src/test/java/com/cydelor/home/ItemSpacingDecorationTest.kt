/*
 * Checks that ItemSpacingDecoration(7) gives a list item a 7-pixel inset on all four sides. It
 * runs under Robolectric, and the test first asserts that the runtime is SDK 35. A one-item
 * adapter of plain views is measured and laid out at exactly 100 by 100. The layout manager's
 * decoration sizes for that child are then read back in left, top, right, bottom order.
 */
package com.cydelor.home

import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ItemSpacingDecorationTest {
    @Test
    fun spacingOnAllSides() {
        assertEquals(35, Build.VERSION.SDK_INT)
        val context = RuntimeEnvironment.getApplication()
        val list = RecyclerView(context)
        val manager = LinearLayoutManager(context)
        list.layoutManager = manager
        list.addItemDecoration(ItemSpacingDecoration(7))
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(parent.context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 1
        }
        // Without this measure and layout pass the list holds no children, so getChildAt(0) would
        // return null; the pass binds the item and records its decoration insets.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 100, 100)
        val child = list.getChildAt(0)
        assertEquals(listOf(7, 7, 7, 7), listOf(manager.getLeftDecorationWidth(child),
            manager.getTopDecorationHeight(child), manager.getRightDecorationWidth(child),
            manager.getBottomDecorationHeight(child)))
    }
}
