/*
 * Follows a face driving job from TencentFaceDrivenClient through AiFaceState against a local
 * AiCloudServer, and checks the job's success, recovery and refusal. startFollowedTask sets
 * AiFaceState's template and task before starting the job, so the state sees the job from its
 * first step. runUntil then pumps the main looper until the task reaches a wanted status, and each
 * test reads AiFaceState. AiFaceState is a shared object, so tearDown cancels it, clears its
 * template and stops the server.
 */
package com.cydelor.base.view.aiface

import aicloud.AiCloudServer
import android.graphics.Bitmap
import android.os.Looper
import com.cydelor.ai.tencent.TencentFaceDrivenClient
import com.cydelor.ai.tencent.TencentFaceDrivenTask
import com.cydelor.store.extension.model.TemplateExtra
import com.cydelor.store.extension.model.TemplateItem
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home screen's AI face state following a face driving job of the app. */
@RunWith(RobolectricTestRunner::class)
class AiFaceStateTest {
    /**
     * A server per test instance; waitTimeSeconds is set to 1.
     */
    private val cloud = AiCloudServer().start().apply { waitTimeSeconds = 1 }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        AiFaceState.cancel()
        AiFaceState.template = null
        cloud.stop()
    }

    /**
     * Each test passes its own colour, so each job gets a distinct 48x48 solid JPEG as its photo.
     */
    private fun startFollowedTask(color: Int): TencentFaceDrivenTask {
        val photo = File(app.cacheDir, "face_$color.jpg")
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        AiFaceState.template = TemplateItem(resId = 5, extraObject = TemplateExtra("9:16", "t1", 1, 106, null))
        val task = TencentFaceDrivenClient.Builder(app, cloud.host).build()
            .createTask("p1", "m1", "t1", true, "secret", File(app.filesDir, "driven").path, false, "u1")
        AiFaceState.setTask(task)
        task.start(photo.path, false)
        return task
    }

    /**
     * Runs for at most 60 s of wall time and does not fail on timeout; the assertions that follow
     * report it. Each turn advances the main looper 200 ms of virtual time and sleeps 10 ms for
     * the job's own threads.
     */
    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    @Test
    fun aFollowedJobEndsWithItsVideoAsThePendingResult() {
        val task = startFollowedTask(0xFF3366CC.toInt())
        assertEquals(3, AiFaceState.taskType)
        runUntil { task.status == 8 }
        assertTrue(AiFaceState.isSuccess())
        assertEquals(task.resultPath, AiFaceState.savedPath)
        assertTrue(File(AiFaceState.savedPath!!).exists())
        assertTrue(AiFaceState.hasPendingResult())
        // sharing the result consumes it
        AiFaceState.onShare(AiFaceState.savedPath)
        assertFalse(AiFaceState.hasPendingResult())
    }

    @Test
    fun aRunningJobIsStoredAndRecoveredByItsId() {
        // Gives the job 1000 steps, so it is still running when the state is cleared.
        cloud.stepsPerJob = 1000
        val task = startFollowedTask(0xFF66CC33.toInt())
        runUntil { task.status == 4 }
        // the app is gone while the job runs: the stored job comes back with its id and template
        AiFaceState.clearTask()
        assertEquals(3, AiFaceState.recover(app))
        assertEquals(task.jobId, AiFaceState.jobId)
        assertEquals("p1", AiFaceState.template!!.extraObject!!.projectId)
        task.cancel()
    }

    @Test
    fun aRefusedJobFailsTheStateWithItsCode() {
        // With a queue limit of 0 the server refuses the job, and the state keeps the code -7.
        cloud.queueLimit = 0
        val task = startFollowedTask(0xFFCC3366.toInt())
        runUntil { task.status == 8 }
        assertTrue(AiFaceState.isFailed())
        assertEquals(-7, AiFaceState.errorCode)
        assertFalse(AiFaceState.hasPendingResult())
    }
}
