/*
 * Checks that the filter screen writes the picked filter and its intensity into the chosen slot
 * only. A one-file filter folder is made on disk, and two StaticElement slots are passed with
 * key_index 1. The test sets the seek bar, taps the first filter row and confirms. The returned
 * list must carry the filter only in slot 1.
 */
package com.cydelor.edit.filter

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.ViewGroup
import android.widget.ScrollView
import com.cydelor.base.bean.StaticElement
import com.cydelor.base.util.FileUtil
import com.cydelor.edit.EditResourceIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FilterActivityTest {

    @Test
    fun theChosenFilterAndIntensityReachTheSlot() {
        val app = RuntimeEnvironment.getApplication()
        // The only file in the filter folder; its path is the filter path expected in the result.
        val lut = File(FileUtil.getFilterDir(app), "warm.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4)) }
        val slots = arrayListOf(StaticElement(), StaticElement().apply { localImageTargetPath = "p.jpg" })
        val intent = Intent(app, FilterActivity::class.java)
            .putParcelableArrayListExtra("elementList", slots).putExtra("key_index", 1)
        val activity = Robolectric.buildActivity(FilterActivity::class.java, intent).setup().get()

        // Progress 40 reaches the slot as an intensity of 0.4, keyed by the filter's path.
        activity.findViewById<android.widget.SeekBar>(EditResourceIds.progress_bar).progress = 40
        // The rows sit in the first child of the first ScrollView found under the content view.
        val rows = (activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
            .let { findScroll(it) }!!.getChildAt(0) as ViewGroup)
        rows.getChildAt(1).performClick() // "None" is row 0, then the filters by name
        activity.findViewById<android.view.View>(EditResourceIds.icon_confirm).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val back = shadowOf(activity).resultIntent.getParcelableArrayListExtra<StaticElement>("elementList")!!
        assertEquals(lut.path, back[1].filterPath)
        assertEquals(0.4f, back[1].intensityMap[lut.path]!!, 0.001f)
        // Slot 0 was not the chosen index, so it keeps no filter.
        assertEquals(null, back[0].filterPath)
    }

    /**
     * Depth-first search that returns the first ScrollView met, or null; a result from a nested
     * group is returned at once.
     */
    private fun findScroll(group: ViewGroup): ScrollView? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ScrollView) return child
            if (child is ViewGroup) findScroll(child)?.let { return it }
        }
        return null
    }
}
