/*
 * Exercises the AI photo tasks of the photo package, along with PictureDetectTaskV2 and
 * AiPhotoTask from photov2. They run against one AiCloudServer per test instance and share one
 * service built from BaseAiClient on the server's host. Each task is configured through its own
 * configure, init, setup or prepare call and started with an AiFaceRequestParam holding local JPEG
 * paths or server urls. The tests observe it through Record's callbacks while runUntil pumps the
 * main looper. Error cases read failure codes right after start returns. Held lets a test finish,
 * release or cancel a task while its worker is parked in onCompressedPaths, then wait for the
 * worker before reading the status.
 */
package com.cydelor.ai.photo

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseAiClient
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.photov2.PictureDetectTaskV2
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import listener.TaskListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.cydelor.ai.photov2.AiPhotoServer as AiPhotoServerV2
import com.cydelor.ai.photov2.AiPhotoTask as AiPhotoModelTaskV2

/** The AI photo v1 and v2 tasks against the AI cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiPhotoTasksTest {
    private val cloud = AiCloudServer().start()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Built once per instance against this instance's server host and shared by every task and
     * server in the test.
     */
    private val api = BaseAiClient(app, cloud.host).createService(cloud.host)

    /**
     * Keeps the last result url, the failure code and whether onFinish fired; any other callback
     * uses TaskListener's default.
     */
    private class Record : TaskListener {
        var result: String? = null
        var failure: Int? = null
        var finished = false
        override fun onResultUrl(url: String?) { result = url }
        override fun onFinish() { finished = true }
        override fun onFailure(code: Int, msg: String?) { failure = code }
    }

    @After
    fun tearDown() = cloud.stop()

    /** Holds the task's worker in its compressed-files hook until [go] opens; keeps no files. */
    private class Held : TaskListener {
        val entered = CountDownLatch(1)
        val go = CountDownLatch(1)
        // Volatile because the worker thread writes it and letGo reads it on the test thread.
        @Volatile var worker: Thread? = null
        override fun onCompressedPaths(compressedFilePath: List<String>?): List<String>? {
            worker = Thread.currentThread()
            entered.countDown()
            go.await()
            return null
        }
    }

    /** Lets [held]'s worker go on and waits until it has left [task]'s code. */
    private fun letGo(held: Held, task: Any) {
        // Opens go first; the worker cannot leave the hook until this happens.
        held.go.countDown()
        val name = task.javaClass.name
        // Matches the task's class and also its nested and anonymous classes, whose JVM names
        // begin with the class name followed by $. The loop spins in 5 ms steps while any frame of
        // the worker belongs to them.
        while (held.worker!!.stackTrace.any { it.className == name || it.className.startsWith("$name$") }) Thread.sleep(5)
    }

    /**
     * Writes a 40x60 cyan JPEG. The face info test expects exactly these sizes in the server's
     * reply.
     */
    private fun photo(name: String): File = File(app.cacheDir, name).also { file ->
        val bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * Polls for up to 30 s. Each round advances the main looper by 500 ms, then sleeps 20 ms for
     * background threads; a timeout is left to the assertions.
     */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }

    @Test
    fun photoModelV2IsTrainedToItsLoraId() {
        val record = Record()
        val task = AiPhotoModelTaskV2(app).apply { taskListener = record }
        task.init(AiPhotoServerV2(app, api), "t1", "u1", "secret", 2, "tk")
        // The image is given as a url on the server, together with the taskId roop.
        task.start(AiFaceRequestParam().apply { imagePaths = listOf("${cloud.host}/files/a.jpg"); taskId = "roop" })
        runUntil { record.finished || record.failure != null }
        assertNull(record.failure)
        // The reported result must be the key of the only job on the server.
        assertEquals(cloud.jobs.keys.single(), record.result)
        assertEquals(8, task.status)
    }

    /**
     * Built fresh on each call, so every sub-case has its own task and listener while sharing the
     * same server and service.
     */
    private fun pictureCheck(record: Record) = PictureDetectTaskV2(app).apply {
        taskListener = record
        prepare("t2", AiPhotoServerV2(app, api), "u1", "secret", 1)
    }

    @Test
    fun pictureCheckV2PassesAnUploadedPhotoAndRefusesAMissingOrRejectedOne() {
        val passed = Record()
        val photo = photo("check.jpg")
        pictureCheck(passed).start(AiFaceRequestParam().apply { imagePaths = listOf(photo.path) })
        runUntil { passed.finished || passed.failure != null }
        assertNull(passed.failure)
        assertTrue(passed.finished)
        // The server's single job must have exactly one input whose stored bytes are non-empty,
        // which shows the photo really was uploaded.
        assertTrue(cloud.file(cloud.jobs.values.single().inputs.single())!!.isNotEmpty())

        val missing = Record()
        pictureCheck(missing).start(AiFaceRequestParam().apply { imagePaths = listOf(File(app.cacheDir, "none.jpg").path) })
        // Asserted right after start without pumping the looper, so the missing file must be
        // reported before start returns.
        assertEquals(31500, missing.failure)

        // From here on the server rejects pictures, and the task must report this as failure code
        // 323000.
        cloud.rejectPictures = true
        val rejected = Record()
        pictureCheck(rejected).start(AiFaceRequestParam().apply { imagePaths = listOf(photo.path) })
        runUntil { rejected.failure != null }
        assertEquals(323000, rejected.failure)
    }

    @Test
    fun aiPhotoV1JobDownloadsItsPictureAndRefusesAMissingFile() {
        val record = Record()
        var saved: String? = null
        val task = AiPhotoTask(app).apply {
            // Delegates every callback to record except onDownloadComplete, which captures the
            // saved path instead.
            taskListener = object : TaskListener by record {
                override fun onDownloadComplete(path: String?) { saved = path }
            }
            configure("u1", AiPhotoServer(app, api), "lora-1", true, Downloader(10_000, 10_000),
                File(app.filesDir, "aiphoto").apply { mkdirs() }.path, "u1", "secret", 1, "tk")
        }
        val photo = photo("v1.jpg")
        task.start(AiFaceRequestParam().apply { imagePaths = listOf(photo.path); params = hashMapOf("style" to "oil") })
        runUntil { saved != null || record.failure != null }
        assertNull(record.failure)
        // The downloaded file must equal the server's stored copy of the single upload.
        assertArrayEquals(cloud.file(cloud.uploads.single()), File(saved!!).readBytes())

        val missing = Record()
        AiPhotoTask(app).apply {
            taskListener = missing
            // Download is off and there is no Downloader or directory, so only the missing source
            // file can cause the immediate 31500.
            configure("u1", AiPhotoServer(app, api), "lora-1", false, null, null, "u1", "secret", 1, "tk")
        }.start(AiFaceRequestParam().apply { imagePaths = listOf(File(app.cacheDir, "gone.jpg").path); params = hashMapOf("a" to "b") })
        assertEquals(31500, missing.failure)
    }

    /** Finished while its worker holds the compressed images, the job stays finished. */
    @Test
    fun aiPhotoV1FinishedDuringItsUploadPreparationStaysFinished() {
        val held = Held()
        val task = AiPhotoTask(app).apply {
            taskListener = held
            configure("u1", AiPhotoServer(app, api), "lora-1", false, null, null, "u1", "secret", 1, "tk")
        }
        task.start(AiFaceRequestParam().apply { imagePaths = listOf(photo("v1-held.jpg").path); params = hashMapOf("style" to "oil") })
        assertTrue(held.entered.await(30, TimeUnit.SECONDS))
        // Called on the test thread while the worker is still blocked in the hook.
        task.finish()
        letGo(held, task)
        assertEquals(8, task.status)
    }

    @Test
    fun pictureCheckV1PassesAnUploadedPhoto() {
        val record = Record()
        PictureDetectTask(app).apply {
            taskListener = record
            configure("t3", AiPhotoServer(app, api), "u1", "secret", 1)
        }.start(AiFaceRequestParam().apply { imagePaths = listOf(photo("check-v1.jpg").path) })
        runUntil { record.finished || record.failure != null }
        assertNull(record.failure)
        assertTrue(record.finished)
    }

    @Test
    fun photoModelV1IsTrainedToItsLoraIdAndNeedsAFaceKey() {
        val record = Record()
        val task = AiPhotoTaskListener(app).apply {
            taskListener = record
            configure(AiPhotoServer(app, api), "u1", "u1", "secret", 1, "tk")
        }
        // Both the images and the face key are server urls; the second case leaves faceKey unset
        // and must fail at once with 31802.
        task.start(AiFaceRequestParam().apply { imagePaths = listOf("${cloud.host}/files/a.jpg"); faceKey = "${cloud.host}/files/f.jpg" })
        runUntil { record.finished || record.failure != null }
        assertNull(record.failure)
        assertEquals(cloud.jobs.keys.single(), record.result)

        val noFace = Record()
        AiPhotoTaskListener(app).apply {
            taskListener = noFace
            configure(AiPhotoServer(app, api), "u1", "u1", "secret", 1, "tk")
        }.start(AiFaceRequestParam().apply { imagePaths = listOf("a.jpg") })
        assertEquals(31802, noFace.failure)
    }

    private fun customModel(record: Record) = CustomModelTask(app).apply {
        taskListener = record
        init(AiPhotoServer(app, api), "u1", "u1", "secret", 1, "tk")
    }

    @Test
    fun customModelTemplateIsMadeFromItsVideoOrCancelled() {
        val record = Record()
        // The template source is a video url on the server, passed as imageUrl rather than
        // imagePaths.
        customModel(record).start(AiFaceRequestParam().apply { imageUrl = "${cloud.host}/files/dance.mp4" })
        runUntil { record.finished || record.failure != null }
        assertNull(record.failure)
        // The result is the job key with template- in front.
        assertEquals("template-" + cloud.jobs.keys.single(), record.result)

        // Cleared so the cancel case can watch its own job appear on the server and then
        // disappear.
        cloud.jobs.clear()
        val cancelled = Record()
        val task = customModel(cancelled)
        task.start(AiFaceRequestParam().apply { imageUrl = "${cloud.host}/files/dance.mp4" })
        // Cancels only after the server holds the job and the task reports status 4, so the cancel
        // targets a job that is still open.
        runUntil { cloud.jobs.isNotEmpty() && task.status == 4 }
        task.cancel()
        runUntil { task.status == 8 }
        // An empty job table shows the cancel reached the server, and the cancelled task must
        // never have reported a result url.
        assertTrue(cloud.jobs.isEmpty())
        assertNull(cancelled.result)
    }

    @Test
    fun faceInfoV1ReportsTheUploadedPhotosSize() {
        var info: String? = null
        FaceInfoTask(app).apply {
            taskListener = object : TaskListener {
                override fun onPictureDetectResult(checkPass: Boolean, errorCode: Int, reason: String?) { info = reason }
            }
            configure(AiPhotoServer(app, api), "u1", hashMapOf(), "u1", "secret", 1, "tk")
        }.start(AiFaceRequestParam().apply { imagePaths = listOf(photo("info-v1.jpg").path) })
        runUntil { info != null }
        // The reason string must carry the 40x60 size of the photo helper's bitmap as JSON fields.
        assertTrue(info!!.contains("\"width\":40") && info!!.contains("\"height\":60"))
    }

    @Test
    fun faceKeyV1MakesTheFaceImageOfItsPictures() {
        var check: com.cydelor.ai.photov2.AiPhotoCheckResultV2? = null
        FaceKeyTask(app).apply {
            taskListener = object : TaskListener {
                override fun onCheckResult(result: com.cydelor.ai.photov2.AiPhotoCheckResultV2) { check = result }
            }
            setup(AiPhotoServer(app, api), "t5", hashMapOf("style" to "id"), "u1", "secret", 1, "tk")
        }.start(AiFaceRequestParam().apply { imagePaths = listOf(photo("key-v1.jpg").path); params = hashMapOf("style" to "id") })
        runUntil { check != null }
        // The face image url must resolve to the same bytes as the single upload, and the only
        // check entry must be a success.
        assertArrayEquals(cloud.file(cloud.uploads.single()), cloud.file(check!!.roopImageUrl))
        assertTrue(check!!.aiPhotoCheckBeanList.single().isSuccess)
    }

    /** Released while its worker holds the compressed images, the job stays released. */
    @Test
    fun faceKeyV1ReleasedDuringItsUploadPreparationStaysReleased() {
        val held = Held()
        val task = FaceKeyTask(app).apply {
            taskListener = held
            setup(AiPhotoServer(app, api), "t5", hashMapOf("style" to "id"), "u1", "secret", 1, "tk")
        }
        task.start(AiFaceRequestParam().apply { imagePaths = listOf(photo("key-held.jpg").path); params = hashMapOf("style" to "id") })
        assertTrue(held.entered.await(30, TimeUnit.SECONDS))
        // Called while the worker is held in the hook, after which the task must still end with
        // status 8.
        task.release()
        letGo(held, task)
        assertEquals(8, task.status)
    }

    @Test
    fun aServerBuiltFromServiceVersionAndIdSendsItsRequests() {
        var answered = false
        var failure: Throwable? = null
        // Built from the service and two string arguments rather than a context. The listener
        // takes the success and failure callbacks of both requests, all sharing the answered and
        // failure flags.
        val server = AiPhotoServer(api, "1", "1").apply {
            setListener(object : AiPhotoCallback {
                override fun uploadFaceImageSuccess(response: retrofit2.Response<com.cydelor.ai.base.BaseModel.UploadImageResponse>?) { answered = true }
                override fun uploadFaceImageFailure(e: Throwable?) { failure = e }
                override fun onRequestAiPhotoSuccess(response: retrofit2.Response<CreateModelResult>?) { answered = true }
                override fun onRequestAiPhotoFailure(throwable: Throwable?) { failure = throwable }
            })
        }
        // Uses server urls for both the images and the face; onRequestAiPhotoSuccess sets
        // answered.
        server.createAiPhotoModel(app, "u1", "secret", listOf("${cloud.host}/files/a.jpg"), 1, "tk", "${cloud.host}/files/f.jpg")
        runUntil { answered || failure != null }
        assertNull(failure)
        assertTrue(answered)
        // Reset so the upload request is judged only by its own callback.
        answered = false
        // Sends one multipart part that CacheUtils.createPart builds from a freshly written local
        // photo.
        server.uploadFaceImage(app, "u1", "secret", listOf(ib.CacheUtils.createPart(photo("up.jpg").path, "files")))
        runUntil { answered || failure != null }
        assertNull(failure)
        assertTrue(answered)
    }
}
