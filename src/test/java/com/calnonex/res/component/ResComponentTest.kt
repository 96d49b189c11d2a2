/*
 * Tests the ResComponent registered in ComponentFactory against a ContentServer started in the
 * test. It lists the resource groups of type 3, downloads a zip package by name, and checks two
 * download failures. download wraps requestRemoteRes and returns either the finished path or the
 * failure state, whichever callback fires first.
 */
package com.calnonex.res.component

import android.os.Looper
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.res.IDownloadCallback
import com.calnonex.component.base.component.res.ResourceDownloadState
import com.calnonex.component.base.component.res.ResourceGroup
import contentserver.ContentServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The resource component the start registers, against the content server replacement. */
@RunWith(RobolectricTestRunner::class)
class ResComponentTest {
    /**
     * Polls for up to 10 s, idling the main looper between 10 ms sleeps; the final assert fails
     * the test on timeout.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /**
     * result is Any so one variable can hold the path String from onFinish or the
     * ResourceDownloadState from onFail; callers cast the result or compare it to a state.
     */
    private fun download(name: String, url: String?): Any {
        var result: Any? = null
        ComponentFactory.instance.resComponent!!.requestRemoteRes(RuntimeEnvironment.getApplication(), name, 3, 0, url,
            object : IDownloadCallback {
                override fun onStart() {}
                override fun onProgress(progress: Int) {}
                override fun onFinish(path: String?) { result = path }
                override fun onFail(errCode: ResourceDownloadState, errMsg: String?) { result = errCode }
            })
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun listsTheGroupsOfATypeAndDownloadsOneResource() {
        val server = ContentServer.start()
        val app = RuntimeEnvironment.getApplication()
        val res = ComponentFactory.instance.resComponent!!
        assertTrue(res is ResComponent)
        // Serves one group, id 7 named Spiral, holding resource 70 shown as swirl, under type 3.
        server.put(ContentServer.RES_GROUPS + "/3", listOf(mapOf("id" to 7, "groupName" to "Spiral",
            "resourceList" to listOf(mapOf("resId" to 70, "resShowName" to "swirl")))))
        var groups: List<ResourceGroup>? = null
        res.getRemoteResGroupList(app, 3, 0, "US", null) { groups = it }
        waitUntil { groups != null }
        // Groups fetched from the server mark their resources REMOTE, and the one-argument
        // overload afterwards returns just the group names for type 3.
        assertEquals("REMOTE", groups!![0].resourceList[0].origin)
        assertEquals(listOf("Spiral"), res.getRemoteResGroupList(3))

        // the package's url names the files host, whose setting is the replacement
        server.zip("/files/swirl.zip", mapOf("swirl/layer.png" to byteArrayOf(1, 2, 3)))
        val zipUrl = "https://files.example/files/swirl.zip"
        server.put(ContentServer.RES_URL + "/swirl", zipUrl)
        // With a null url the component must ask the server for swirl's url; the returned path is
        // a folder holding the unpacked layer.png.
        val path = download("swirl", null) as String
        assertTrue(File(path, "layer.png").exists())
        assertEquals(path, res.getRemoteResPath(app, 3, "swirl"))
        // isUpdateRes is false for the same url just downloaded.
        assertFalse(res.isUpdateRes(app, zipUrl, 3, "swirl"))
        // a name the server has no url for; a package that is not there
        assertEquals(ResourceDownloadState.NETWORK_ERROR, download("gone", null))
        assertEquals(ResourceDownloadState.LOAD_FAILED, download("lost", "https://files.example/files/lost.zip"))
    }
}
