/*
 * Callback pair that reports audio loading progress as a Float, then the loaded IAudioInfo list.
 */
package com.calnonex.component.base.component.music

interface IMusicLoadCallback {

    // 音频加载进度
    fun onLoadProgressChange(progress: Float)

    // 音频加载完成
    fun onLoadFinish(list: List<IAudioInfo>)
}
