/*
 * Controls one background track: an IMusicConfig goes in through setMusicConfig and comes back
 * through exportConfig, which may return null. queryMusicList and clipMusic return nothing, and
 * the two listener setters, which accept null, are the only callbacks this interface takes.
 */
package com.calnonex.component.base.component.music

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.calnonex.component.base.ExtendedBitmapPoolHolder

/**
 * Background music: local music list, playback and clipping.
 */
interface IMusicComponent : ExtendedBitmapPoolHolder {
    fun newMusicConfig(): IMusicConfig
    fun setMusicConfig(config: IMusicConfig)
    fun exportConfig(): IMusicConfig?
    fun startPlay(context: Context)
    fun pausePlay()
    fun resumePlay()
    fun release()
    fun getAudioPlayer(): IAudioPlayer
    /**
     * start and end bound the clip taken from srcPath, which may be null.
     */
    fun clipMusic(context: Context, srcPath: String?, start: Long, end: Long)
    fun getMediaDuration(musicPath: String?): Long
    fun queryMusicList(activity: FragmentActivity)
    fun setLoop(loop: Boolean)
    fun seekTo(position: Long)
    fun setMute(mute: Boolean)
    fun setClipSuffix(suffix: String)
    fun setMusicLoadCallback(callback: IMusicLoadCallback?)
    fun setMusicCallback(callback: IMusicCallback?)
}
