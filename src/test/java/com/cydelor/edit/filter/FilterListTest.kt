/*
 * Runs the filter page against a local ContentServer serving one group with one filter, plus its
 * archive. The test waits for the list to show the original entry and the group, then opens the
 * group and taps the filter. It waits for the download and for the seek bar to take the intensity
 * given in the filter's extra JSON. Confirm must return slot 1 with the unpacked folder as its
 * filter path. The server must also have received the archive request.
 */
package com.cydelor.edit.filter

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.bean.StaticElement
import com.cydelor.base.util.FileUtil
import com.cydelor.edit.EditResourceIds
import contentserver.ContentServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The filter page's list of the content server's filters, under the program's own start. */
@RunWith(RobolectricTestRunner::class)
class FilterListTest {

    /**
     * Polls up to 20 s with 20 ms sleeps, idling the main looper each round, then asserts the
     * condition so a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    /**
     * Lays the list out at 1080×300 before each click so a holder exists at that position, then
     * idles so the click's posted work runs.
     */
    private fun click(list: RecyclerView, position: Int) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 300)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aServerFilterIsDownloadedAndChosenAtItsIntensity() {
        val app = RuntimeEnvironment.getApplication()
        val server = ContentServer.start()
        server.zip("/files/warm.7z", mapOf("warm/lut.png" to byteArrayOf(1, 2, 3)))
        // The group is stored under "/1". Its one resource has resId 501, which names the folder
        // checked below, and an extra with intensity 0.6.
        server.put(ContentServer.RES_GROUPS + "/1", listOf(mapOf("id" to 5, "groupName" to "Warm",
            "resourceList" to listOf(mapOf("id" to 1, "resId" to 501, "resShowName" to "warm",
                "packageUrl" to "https://files.example/files/warm.7z", "extra" to "{\"intensity\":0.6}")))))
        // Deleted first so an earlier run's unpacked file cannot satisfy the wait.
        val target = File(FileUtil.getFilterDir(app), "501").apply { deleteRecursively() }
        val slots = arrayListOf(StaticElement(), StaticElement())
        val intent = Intent(app, FilterActivity::class.java)
            .putParcelableArrayListExtra("elementList", slots).putExtra("key_index", 1)
        val activity = Robolectric.buildActivity(FilterActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(EditResourceIds.recyclerView)

        waitFor { list.adapter!!.itemCount == 2 } // the original, then the group
        click(list, 1)
        assertEquals(3, list.adapter!!.itemCount) // the group opened on its filter
        click(list, 2)
        // The archive's warm/lut.png is expected as lut.png directly inside the 501 folder, and
        // the 0.6 intensity as progress 60.
        waitFor { File(target, "lut.png").isFile && activity.findViewById<android.widget.SeekBar>(EditResourceIds.progress_bar).progress == 60 }
        activity.findViewById<View>(EditResourceIds.icon_confirm).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val back = shadowOf(activity).resultIntent.getParcelableArrayListExtra<StaticElement>("elementList")!!
        assertEquals(target.path, back[1].filterPath)
        assertEquals(0.6f, back[1].intensityMap[target.path]!!, 0.001f)
        // Shows the filter was fetched from the server, not found on disk.
        assertTrue(server.requests().any { it.path == "/files/warm.7z" })
    }
}
