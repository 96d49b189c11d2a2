/*
 * Robolectric tests run several cloud task types against a local AiCloudServer that is started
 * fresh before each test and stopped after it. Each test builds a task pointed at the server's
 * host and attaches a Record listener that stores its callbacks. It then starts the task and pumps
 * the main looper until the task's status is 8. Assertions check what the listener caught against
 * the server's recorded uploads, requests and stored file bytes. Switches on the server, such as
 * rejectPictures and busyQueries, are set before a task starts to drive its failure paths.
 */
package com.cydelor.ai

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.cydelor.ai.aigc.AIGCServer
import com.cydelor.ai.aigc.customize.AIGCCustomizeTask
import com.cydelor.ai.aigc.customize.CustomizeParam
import com.cydelor.ai.babypredictV2.BabyPredictClientV2
import com.cydelor.ai.base.AiFaceInitParam
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseAiClient
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.emoVideo.DetectResult
import com.cydelor.ai.emoVideo.EmoVideoPreTask
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.emoVideo.EmoVideoServer
import com.cydelor.ai.inpaintcleaner.InpaintCleanerServer
import com.cydelor.ai.makeupTask.MakeupPreTask
import com.cydelor.ai.makeupTask.MakeupServer
import com.cydelor.ai.makeupTask.MakeupTask
import com.cydelor.ai.inpaintcleaner.InpaintCleanerTask
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import listener.TaskListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The baby predict v2, emo video, makeup, inpaint cleaner and AI customize tasks against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudTasksPart8cTest {
    /**
     * A new instance per test; tests read its uploads, requests and file(key) bytes, so state
     * never carries over between tests.
     */
    private lateinit var cloud: AiCloudServer
    private lateinit var app: Application

    /**
     * Keeps only the latest value of each callback, except downloads, which keeps every path in
     * arrival order; failure stays null unless onFailure fires.
     */
    private class Record : TaskListener {
        var failure: Int? = null
        var finished = false
        var detected: List<DetectResult>? = null
        var faceOnPhoto: com.cydelor.ai.makeupTask.DetectResult? = null
        val downloads = ArrayList<String>()
        override fun onFinish() { finished = true }
        override fun onFailure(code: Int, msg: String?) { failure = code }
        override fun onDetectResult(results: List<DetectResult>) { detected = results }
        /**
         * This overload takes the makeup DetectResult, while the one above takes a list of the emo
         * video DetectResult, so each task type fills its own field.
         */
        override fun onDetectResult(result: com.cydelor.ai.makeupTask.DetectResult) { faceOnPhoto = result }
        /**
         * The !! makes a null path throw inside the callback instead of being recorded.
         */
        override fun onDownloadComplete(path: String?) { downloads.add(path!!) }
    }

    @Before
    fun setUp() {
        cloud = AiCloudServer().start()
        app = RuntimeEnvironment.getApplication()
    }

    @After
    fun tearDown() = cloud.stop()

    /**
     * System.nanoTime() gives each call its own file name, so two photos in one test never
     * overwrite each other; the 40-pixel width comes back in the makeup pre task test.
     */
    private fun photo(color: Int): String = File(app.cacheDir, "p8c-${System.nanoTime()}.jpg").also { file ->
        val bitmap = Bitmap.createBitmap(40, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }.path

    /**
     * Gives the task up to 60 seconds of wall time. Each round moves the main looper's clock
     * forward 1000 ms to run posted work, then sleeps 20 ms so background threads can move on. If
     * the task never reaches 8, the final assert fails.
     */
    private fun runUntilEnded(task: BaseTask) {
        val end = System.currentTimeMillis() + 60_000
        while (task.status != 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            Thread.sleep(20)
        }
        assertEquals(8, task.status)
    }

    /**
     * Uploads without any task by calling uploadImages directly under runBlocking. body()!! throws
     * on an error response, and single() throws unless exactly one key comes back.
     */
    private fun upload(path: String): String {
        val client = BaseAiClient(app, cloud.host)
        val part = ib.CacheUtils.createPart(path, "files", "p")
        return kotlinx.coroutines.runBlocking {
            client.createService(cloud.host).uploadImages(app.packageName, "1", "1", "s", "1", "u1", true, listOf(part))
        }.body()!!.d.single()
    }

    @Test
    fun babyPredictV2PredictsFromUploadedParentsAndDownloadsTheBaby() {
        // The father is uploaded first, and the downloaded baby must match his stored bytes
        // exactly.
        val father = upload(photo(Color.RED))
        val record = Record()
        val task = BabyPredictClientV2(app, cloud.host).createTask(AiFaceInitParam().apply {
            taskId = "baby-1"; userId = "u1"; signKey = "secret"; token = "tk"; gender = "girl"; skinType = "light"
            imageUrls = listOf(father, upload(photo(Color.BLUE)))
        })
        task.taskListener = record
        // The request is empty because the task's inputs were all given in the init param's
        // imageUrls.
        task.start(AiFaceRequestParam())
        runUntilEnded(task)
        assertNull(record.failure)
        assertTrue(record.finished)
        assertArrayEquals(cloud.file(father), File(record.downloads.single()).readBytes())
    }

    /**
     * The arguments are positional, so their order must match init's parameter list.
     */
    private fun emoTask(record: Record) = EmoVideoPreTask(app).apply {
        init("u1", EmoVideoServer(app, BaseAiClient(app, cloud.host).createService(cloud.host)), false, null, null,
            "secret", "secret", 1, "tk", false)
        taskListener = record
    }

    @Test
    fun emoVideoChecksEachPhotoForItsFaceBox() {
        val record = Record()
        val task = emoTask(record)
        task.start(AiFaceRequestParam().apply { taskId = "emo-1"; imagePaths = listOf(photo(Color.GREEN)) })
        runUntilEnded(task)
        val result = record.detected!!.single()
        // The url and the imageKey both equal the single upload key, so the one photo path was
        // uploaded once and its result refers back to it.
        assertEquals(cloud.uploads.single(), result.url)
        assertEquals(cloud.uploads.single(), result.datum.imageKey)
        // A face box arrives as exactly four numbers.
        assertEquals(4, result.datum.face_bbox!!.size)
        assertTrue(record.finished)
    }

    /** A photo without a face still comes back, with the check's code and no boxes; the task ends normally. */
    @Test
    fun emoVideoHandsOnARejectedPhotoWithItsReason() {
        // With this switch the check answers 1011, which, unlike in the inpaint cleaner test, does
        // not fail the task.
        cloud.rejectPictures = true
        val record = Record()
        val task = emoTask(record)
        task.start(AiFaceRequestParam().apply { taskId = "emo-2"; imagePaths = listOf(photo(Color.GRAY)) })
        runUntilEnded(task)
        val result = record.detected!!.single()
        assertEquals(1011, result.datum.code)
        assertNull(result.datum.face_bbox)
        assertNull(record.failure)
    }

    /**
     * Results are saved under filesDir/customize; only this CustomizeParam sets resultCount = 2.
     */
    private fun customizeTask(record: Record) = AIGCCustomizeTask(app).apply {
        configure(AIGCServer(app, BaseAiClient(app, cloud.host).createService(cloud.host)), "t1",
            CustomizeParam(action = 1, width = 512, height = 512, resultCount = 2), true, Downloader(60_000L, 300_000L),
            File(app.filesDir, "customize").path, "u1", "secret")
        taskListener = record
    }

    private fun customizeRequest() = AiFaceRequestParam().apply {
        // This request's CustomizeParam leaves resultCount unset, yet the test still expects two
        // downloads.
        srcImages = listOf(photo(Color.CYAN)); customizeParam = CustomizeParam(action = 1, width = 512, height = 512)
    }

    @Test
    fun aiCustomizeUploadsThePhotoPollsAndDownloadsEachResult() {
        val record = Record()
        val task = customizeTask(record)
        task.start(customizeRequest())
        runUntilEnded(task)
        assertNull(record.failure)
        assertTrue(record.finished)
        assertEquals(2, record.downloads.size)
        // Every downloaded result must byte-match the one photo the task uploaded.
        record.downloads.forEach { assertArrayEquals(cloud.file(cloud.uploads.single()), File(it).readBytes()) }
    }

    /** A busy engine (1100) is asked again twice; the third busy answer fails the job. */
    @Test
    fun aiCustomizeRetriesABusyQueryTwiceThenFails() {
        // Queues three busy answers. Query 1 is busy and retried, query 2 is busy and retried, and
        // query 3 is busy, which fails the job with -6, so no fourth query is sent.
        cloud.busyQueries.set(3)
        val record = Record()
        val task = customizeTask(record)
        task.start(customizeRequest())
        runUntilEnded(task)
        assertEquals(-6, record.failure)
        assertEquals(3, cloud.requests.count { it.endsWith("/queryAiCustomizeTask") })
    }

    /**
     * Starts the task itself, so callers get a running task. The mask is a second white photo,
     * which is why two uploads are expected.
     */
    private fun inpaintCleaner(record: Record, photo: String) = InpaintCleanerTask(app).apply {
        init(InpaintCleanerServer(app, BaseAiClient(app, cloud.host).createService(cloud.host)), listOf("t1"), true,
            Downloader(60_000L, 300_000L), File(app.filesDir, "cleaner").path, "u1", "secret", 1)
        taskListener = record
        start(AiFaceRequestParam().apply { imagePaths = listOf(photo); maskPath = photo(Color.WHITE) })
    }

    @Test
    fun inpaintCleanerUploadsPhotoAndMaskAndSavesTheCleanedPhoto() {
        val record = Record()
        val task = inpaintCleaner(record, photo(Color.YELLOW))
        runUntilEnded(task)
        assertNull(record.failure)
        assertTrue(record.finished)
        // The photo is uploaded before the mask, so first() is the photo whose bytes come back as
        // the cleaned result.
        assertEquals(2, cloud.uploads.size)
        assertArrayEquals(cloud.file(cloud.uploads.first()), File(record.downloads.single()).readBytes())
    }

    /** A photo already in the cloud, given by its url and with no mask, is cleaned without an upload. */
    @Test
    fun inpaintCleanerCleansAPhotoGivenByItsUrl() {
        val url = upload(photo(Color.GREEN))
        val record = Record()
        val task = InpaintCleanerTask(app).apply {
            init(InpaintCleanerServer(app, BaseAiClient(app, cloud.host).createService(cloud.host)), listOf("t1"), true,
                Downloader(60_000L, 300_000L), File(app.filesDir, "cleaner").path, "u1", "secret", 1)
            taskListener = record
            // Only imageUrl is set, with no imagePaths or maskPath, so the task works from the
            // existing key.
            start(AiFaceRequestParam().apply { imageUrl = url })
        }
        runUntilEnded(task)
        assertNull(record.failure)
        // The one download must match the bytes stored under the given url.
        assertArrayEquals(cloud.file(url), File(record.downloads.single()).readBytes())
    }

    /** A job the cloud refuses ends the task with the cloud's code in the 320000 band. */
    @Test
    fun inpaintCleanerReportsARefusedJob() {
        cloud.rejectPictures = true
        val record = Record()
        runUntilEnded(inpaintCleaner(record, photo(Color.BLACK)))
        // The band offset plus the check's code gives 320000 + 1011 = 321011.
        assertEquals(321011, record.failure)
        // A failed job never calls onFinish.
        assertFalse(record.finished)
    }

    /**
     * Builds a new client and server each time it is called.
     */
    private fun makeupServer() = MakeupServer(app, BaseAiClient(app, cloud.host).createService(cloud.host))

    @Test
    fun makeupPutsTheLookOnThePhotoAndSavesBothResults() {
        // The look is uploaded ahead of time and passed as the targetImage url; one of the two
        // saved results must equal its bytes.
        val look = upload(photo(Color.MAGENTA))
        val record = Record()
        val task = MakeupTask(app).apply {
            configure(makeupServer(), "makeup-1", hashMapOf("effectType" to "2501"), true, Downloader(60_000L, 300_000L),
                File(app.filesDir, "makeup").path, "u1", "secret", 1, "tk", 0L, 0)
            taskListener = record
        }
        task.start(AiFaceRequestParam().apply { srcImages = listOf(photo(Color.RED)); targetImage = look })
        runUntilEnded(task)
        assertNull(record.failure)
        assertTrue(record.finished)
        assertEquals(2, record.downloads.size)
        assertTrue(record.downloads.any { File(it).readBytes().contentEquals(cloud.file(look)) })
    }

    @Test
    fun makeupReleasedWhileThePhotoIsCompressedEndsWithoutACrash() {
        // Assigned inside the start lambda so that the release lambda and the final assert can
        // reach the same task.
        lateinit var task: MakeupTask
        // One lambda builds and starts a task from the given context, and the other releases it.
        // The returned crash must be null, and the released task must still reach status 8.
        val crash = endWhileCompressing(app, { context ->
            task = MakeupTask(context).apply {
                configure(makeupServer(), "makeup-2", hashMapOf("effectType" to "2501"), true, Downloader(60_000L, 300_000L),
                    File(app.filesDir, "makeup").path, "u1", "secret", 1, "tk", 0L, 0)
            }
            // targetImage here is a plain url that was never uploaded.
            task.start(AiFaceRequestParam().apply { srcImages = listOf(photo(Color.RED)); targetImage = "https://look" })
        }, { task.release() })
        assertNull(crash)
        assertEquals(8, task.status)
    }

    @Test
    fun makeupPreTaskFindsTheFaceOnThePhoto() {
        val record = Record()
        val task = MakeupPreTask(app).apply {
            // The arguments are positional and must keep initTask's order.
            initTask("u1", makeupServer(), false, null, null, "u1", "secret", 1, "tk", false)
            taskListener = record
        }
        task.start(AiFaceRequestParam().apply { imagePaths = listOf(photo(Color.GREEN)) })
        runUntilEnded(task)
        // 40 is the width of every photo() bitmap, so the face result carries the photo's own
        // width.
        assertEquals(40, record.faceOnPhoto!!.data.width)
        // The face result points back to the single key that was uploaded.
        assertEquals(cloud.uploads.single(), record.faceOnPhoto!!.url)
        assertTrue(record.finished)
    }
}
