/*
 * Checks that FeedBackTool's asynchronous feedback mail reaches a chooser whose mail intent
 * carries the log as a content URI. The test registers one mail app for mailto: SENDTO intents,
 * starts the send from a plain Activity, and pumps the main looper until the chooser start is
 * recorded. It then unpacks the wrapped mail intent and checks its target package and the URI's
 * authority and path.
 */
package com.lanrovo.feedback.lib

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedBackToolTest {
    @Test
    fun theFeedbackMailCarriesTheLogThroughTheFeedbackProvider() {
        val app = RuntimeEnvironment.getApplication()
        // A made-up mail app, so the package manager has one activity to resolve for the mail
        // intent.
        val mailApp = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.mail"; name = "com.example.mail.Compose" }
        }
        // Only ACTION_SENDTO with data "mailto:" resolves to it.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")), mailApp)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The resource ids come from android.R, so the call needs no resources of the app.
        FeedBackTool.sendFeedbackEmailAsync(activity, true, android.R.string.ok, "It crashes", android.R.string.cancel,
            "u1", "support@feedback.example", android.R.string.copy)

        var chooser: Intent? = null
        // At most 10 s is allowed for the log to be written and the chooser started.
        val deadline = System.currentTimeMillis() + 10_000
        while (chooser == null && System.currentTimeMillis() < deadline) {
            // the chooser is started on the main thread once the log is written
            shadowOf(Looper.getMainLooper()).idle()
            chooser = shadowOf(activity).nextStartedActivity
            if (chooser == null) Thread.sleep(20)
        }
        assertNotNull(chooser)
        // Runs what the chooser start left pending on the main looper before its extras are read.
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("DEPRECATION")
        val mail = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.example.mail", mail.`package`)
        @Suppress("DEPRECATION")
        val log = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The log is shared through a provider whose authority is the package name plus
        // ".feedback.provider".
        assertEquals("${app.packageName}.feedback.provider", log.authority)
        // The path must be exactly "/feedback/" followed by the file name, one level deep.
        assertEquals("/feedback/" + log.lastPathSegment, log.path)
    }
}
