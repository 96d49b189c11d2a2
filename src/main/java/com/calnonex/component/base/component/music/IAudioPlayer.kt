/*
 * Audio playback contract that plays a file path for a Context and follows the host's resume,
 * pause and destroy calls.
 */
package com.calnonex.component.base.component.music

import android.content.Context

interface IAudioPlayer {
    fun play(context: Context, path: String)
    fun onDestroy()
    fun onResume()
    fun onPause()
}
