/*
 * Checks that a volume-change broadcast for the music stream makes the receiver report the current
 * volume as a fraction of the maximum, exactly once, to its listener.
 */
package com.cydelor.slideplayersdk.receiver

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SysVolumeBroadcastReceiverTest {
    @Test
    fun aMusicVolumeChangeReachesTheListener() {
        val app = RuntimeEnvironment.getApplication()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Setting half the maximum gives a fraction strictly between 0 and 1. With a maximum of
        // 15, for example, the volume is 7 and the fraction is 7/15.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
        val heard = mutableListOf<Float>()
        // An empty anonymous subclass is enough to instantiate the receiver.
        val receiver = object : SysVolumeBroadcastReceiver() {}
        receiver.setListener { heard += it }
        // onReceive is called directly, so no broadcast registration is involved.
        receiver.onReceive(app, Intent("android.media.VOLUME_CHANGED_ACTION")
            .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC))
        val expected = audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 1f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A single-element list shows exactly one report for one broadcast.
        assertEquals(listOf(expected), heard)
    }
}
