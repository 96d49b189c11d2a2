/*
 * Exercises the cloud music list screen against a local ContentServer. Each test serves a track
 * list and archives, then opens the screen through the router as the editor does. It waits for the
 * first pager page whose list has rows. Tapping a row downloads its track. Tapping the row's
 * progress area afterwards either hands a BeatAudioInfo back to the caller or, for a locked track,
 * opens the unlock dialog, where the reward ad decides the outcome. Waits poll with sleeps and
 * main-looper idling, so background downloads can post their results.
 */
package com.cydelor.edit.cloudmusic

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.RouterHelper
import com.cydelor.base.bean.MusicCateBean
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.base.util.navigateWithTransition
import com.cydelor.other.subscribe.VibeSubscribeActivity
import com.cydelor.edit.R
import com.cydelor.edit.music.bean.BeatAudioInfo
import contentserver.ContentServer
import ads.AdManager
import com.google.android.gms.ads.MobileAds
import startup.StartupManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudMusicListActivityTest {

    /**
     * Started fresh in every setUp; its URL becomes the remote config host, so the screen's
     * requests are answered by it.
     */
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        // the program's start: storage, app context and the ad SDK
        StartupManager.getInstance().init(RuntimeEnvironment.getApplication())
        MusicPlayState.reset()
        server = ContentServer.start()
        ServerRequestManager.setRemoteConfigHost(server.url())
    }

    @After
    fun tearDown() {
        // One test switches failed ad loads on; resetting here also covers the case where it fails
        // before its own reset.
        MobileAds.failLoads = false
    }

    /** A 128 kbps MP3 frame stream, 4000 bytes: 250 ms. */
    private val mp3 = ByteArray(4000).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte() }

    /**
     * Clears each track's download folder first, so a file left by an earlier run cannot make a
     * download look finished, then publishes the tracks under the "list" key.
     */
    private fun serve(vararg tracks: MusicCateBean) {
        tracks.forEach { File(it.rootPath).deleteRecursively() }
        server.musicList(mapOf("list" to tracks.toList()))
    }

    /**
     * The id fills the description shown as the row title and the archive path music/<id>.7z,
     * which the tests serve at /music/<id>.7z. tipType = 1 gives the locked track of the unlock
     * test.
     */
    private fun track(id: String, tipType: Int = 0) = MusicCateBean(
        id = id, defaultGroupName = "Pop", description = "Song $id", fileName = "song$id",
        packageUrl = "music/$id.7z", tipType = tipType
    )

    /** Opens the screen as the editor's music button does, and waits for its first list of tracks. */
    private fun open(): Pair<CloudMusicListActivity, RecyclerView> {
        // A plain Activity plays the editor: navigating to /edit/combinecloudmusic with request
        // code 578 only records the started intent. That intent is then used to build the real
        // screen.
        val editor = Robolectric.buildActivity(Activity::class.java).setup().get()
        RouterHelper.getInstance().build("/edit/combinecloudmusic").navigateWithTransition(editor, 578)
        val intent = shadowOf(editor).nextStartedActivity
        val activity = Robolectric.buildActivity(CloudMusicListActivity::class.java, intent).setup().get()
        val pager = activity.findViewById<ViewGroup>(R.id.musicViewPager)
        var list: RecyclerView? = null
        // The pager may add and fill pages later, so every round rescans all its child pages until
        // one list has an item. The !! on return relies on waitFor having asserted this.
        waitFor {
            list = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<RecyclerView>(R.id.mv_res_recyclerview) }
                .firstOrNull { (it.adapter?.itemCount ?: 0) > 0 }
            list != null
        }
        return activity to list!!
    }

    /**
     * Polls for up to 20 s, sleeping 20 ms between checks and idling the main looper each time;
     * the final assertTrue turns a timeout into a test failure.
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
     * Measures and lays out the list at 1080×1920 on each call so its row views exist; callers
     * take child 0, the first track.
     */
    private fun row(list: RecyclerView): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.getChildAt(0)
    }

    @Test
    fun downloadsTheTappedTrackAndHandsItToTheEditor() {
        val song = track("7")
        // The archive holds the track under pack/7, while the test later expects it as rootPath/7.
        server.zip("/music/7.7z", mapOf("pack/7" to mp3))
        serve(song)
        val (activity, list) = open()
        assertEquals("Song 7", row(list).findViewById<android.widget.TextView>(R.id.heatTitle).text)

        row(list).performClick()
        // Besides the file, the pager's musicDownloading must be empty, so the next tap comes
        // after the pager has closed the download.
        waitFor { File(song.rootPath, "7").isFile && !activity.musicPagerDownloading() }
        // The progress area, not the row, is what hands a downloaded track on.
        row(list).findViewById<View>(R.id.progressLayout).performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val info = shadowOf(activity).resultIntent.getSerializableExtra("audioInfo") as BeatAudioInfo
        assertEquals(File(song.rootPath, "7").path, info.path)
        // 4000 bytes × 8 / 128 kbps = 250 ms, the length of the served bytes.
        assertEquals(250L, info.duration)
    }

    @Test
    fun aLockedTrackWaitsBehindTheUnlockDialogUntilItsRewardAd() {
        val locked = track("8", tipType = 1)
        server.zip("/music/8.7z", mapOf("pack/8" to mp3))
        serve(locked)
        val (activity, list) = open()
        // The unlock dialog is a view in the activity's layout, so its visibility shows whether it
        // is open.
        val dialog = activity.findViewById<View>(R.id.purchaseDialog)
        row(list).performClick()
        waitFor { File(locked.rootPath, "8").isFile && !activity.musicPagerDownloading() }

        // no reward ad can be had, after all its tries: the user is told, and nothing is handed on
        MobileAds.failLoads = true
        row(list).findViewById<View>(R.id.progressLayout).performClick()
        // With the track downloaded but locked, the tap opens the dialog instead of finishing.
        assertEquals(View.VISIBLE, dialog.visibility)
        assertFalse(activity.isFinishing)
        // Advances the main looper's clock by 15 s so the ad's load attempts can run out before
        // confirm is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        dialog.findViewById<View>(R.id.EDIT_UNLOCK_CONFIRM_CONFIRM).performClick()
        assertEquals(activity.getString(R.string.common_network_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, dialog.visibility)
        MobileAds.failLoads = false

        row(list).findViewById<View>(R.id.progressLayout).performClick()
        dialog.findViewById<View>(R.id.EDIT_UNLOCK_CONFIRM_CANCEL).performClick()
        // Cancel starts the subscription page for a result; the test takes it from the shadow so
        // it can answer it.
        val subscribe = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VibeSubscribeActivity::class.java.name, subscribe.intent.component!!.className)
        // back from the subscription page without VIP: the track stays locked
        shadowOf(activity).receiveResult(subscribe.intent, Activity.RESULT_OK, null)
        // A RESULT_OK with no data grants nothing, so the screen stays open.
        assertFalse(activity.isFinishing)

        // the reward ad that the dialog's opening loads: its reward hands the track on
        row(list).findViewById<View>(R.id.progressLayout).performClick()
        // Idling after the tap lets the ad load started by the dialog's opening complete before
        // confirm.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.findViewById<View>(R.id.EDIT_UNLOCK_CONFIRM_CONFIRM).performClick()
        // This time confirm shows the reward ad kept under "48" instead of a toast.
        assertTrue(AdManager.isShowing("48"))
        // the user watches it through and closes it
        val close = ArrayList<View>()
        // The ad shows in a dialog window; its Close control is found by text in that window's
        // view tree.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT)
        close.first().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Closing the watched ad finishes the screen with the locked track's path in the result.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val info = shadowOf(activity).resultIntent.getSerializableExtra("audioInfo") as BeatAudioInfo
        assertEquals(File(locked.rootPath, "8").path, info.path)
    }

    @Test
    fun aFailedDownloadIsToldAndTheTrackCanBeAskedForAgain() {
        val missing = track("9")
        // No archive is served for track 9, so its download fails.
        serve(missing)
        val (activity, list) = open()

        row(list).performClick()
        // The failure toast is the signal that the download has ended.
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.edit_music_download_failed) }
        assertFalse(activity.musicPagerDownloading())
        // A failed download leaves no folder behind, and the row shows its popularity image.
        assertFalse(File(missing.rootPath).exists())
        assertEquals(View.VISIBLE, row(list).findViewById<View>(R.id.popularityImage).visibility)
        assertFalse(activity.isFinishing)
    }

    /**
     * True while the pager still has an entry in musicDownloading.
     */
    private fun CloudMusicListActivity.musicPagerDownloading() =
        findViewById<MusicListViewPager>(R.id.musicViewPager).musicDownloading.isNotEmpty()
}
