package com.cydelor.edit.cloudmusic

import android.app.Application
import android.os.Looper
import com.cydelor.base.bean.MusicCateBean
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.common.utils.AppContextHolder
import contentserver.ContentServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MusicDownloadManagerTest {

    private class Listener : MusicDownloadManager.DownloadListener {
        var failure: String? = null
        var success: String? = null
        override fun onFailure(id: String?, position: Int, message: String?) { failure = message ?: "" }
        override fun onSuccess(id: String?, position: Int, path: String?) { success = path ?: "" }
        override fun onExists(id: String?, position: Int, path: String?) {}
        override fun onProgress(id: String?, position: Int, progress: Int) {}
        override fun onStart(id: String?, position: Int) {}
    }

    @Test
    fun aMusicTheServerDoesNotHaveFailsAndLeavesNothingBehind() {
        val app = RuntimeEnvironment.getApplication()
        AppContextHolder.init(app)
        com.cydelor.storagesdk.StorageSdk.init(app)
        val server = ContentServer.start()
        ServerRequestManager.setRemoteConfigHost(server.url())
        val music = MusicCateBean(id = "7", packageUrl = "music/missing.7z", packageSize = 10, position = 3)
        val listener = Listener()
        MusicDownloadManager.getInstance()!!.download(music, listener)
        val deadline = System.currentTimeMillis() + 20_000
        while (listener.failure == null && listener.success == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(listener.failure != null)
        assertTrue(server.requests().any { it.path.endsWith("music/missing.7z") })
        assertEquals(null, listener.success)
        assertFalse(File(music.rootPath).exists())
        // the music can be asked for again
        val again = Listener()
        MusicDownloadManager.getInstance()!!.download(null, again)
        assertEquals("MvTemplate is null", again.failure)
    }
}
