package com.cydelor.home.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.RouterHelper
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.common.utils.PreferenceUtils
import com.cydelor.home.detail.DetailVerticalAct
import contentserver.ContentServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import picture.editor.pictureeditor.pics.fx.R

/** Home under the program's start, on the templates the content server replacement serves. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var server: ContentServer
    private val app get() = RuntimeEnvironment.getApplication()

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            ContentServer.start()
        }
    }

    @Before
    fun setUp() {
        server = ContentServer.start()
        ServerRequestManager.setRemoteConfigHost(server.url())
        PreferenceUtils.putLong(app, "SP_KEY_AI_PHOTO_HOME_LIST", -1L)
    }

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    private fun group(id: Int, name: String, vararg resIds: Int) = mapOf("id" to id, "groupName" to name, "showName" to name,
        "resourceList" to resIds.map { mapOf("id" to it, "resId" to it, "groupName" to name, "iconUrl" to "") })

    /** Opens [path] as the program does and builds the screen it starts. */
    private fun open(path: String): Activity {
        RouterHelper.getInstance().build(path).navigate(app)
        val intent: Intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun homeListsTheServerTemplatesAndOpensTheirPreview() {
        server.templates(mapOf("groupList" to listOf(group(1, "Trending", 11, 12), group(2, "Empty"), group(3, "Retro", 31))))
        val home = open("/home/main")
        assertEquals(AiPhotoHomeActivity::class.java, home.javaClass)
        val list = home.findViewById<RecyclerView>(R.id.rv_home_groups)
        waitUntil { list.adapter!!.itemCount == 2 }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        list.layout(0, 0, 1080, 4000)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Trending", first.findViewById<TextView>(R.id.tv_group_name).text.toString())
        val row = first.findViewById<RecyclerView>(R.id.templates_list_rv)
        assertEquals(2, row.adapter!!.itemCount)
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        row.layout(0, 0, 1080, 600)
        row.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(DetailVerticalAct::class.java.name, next.component?.className)
    }
}
