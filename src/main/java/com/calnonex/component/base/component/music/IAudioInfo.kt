/*
 * Parcelable contract for the metadata of one audio entry, so entries can travel in Intents or
 * Bundles. Implementers also supply display text for the name and the duration.
 */
package com.calnonex.component.base.component.music

import android.os.Parcelable

interface IAudioInfo : Parcelable {
    /**
     * 音频路径
     */
    var path: String
    /**
     * 音频名
     */
    var name: String
    /**
     * 音频时长
     */
    var duration: Long
    /**
     * 音频大小
     */
    var size: Long
    /**
     * 创建时间
     */
    var createTime: Long
    /**
     * 类型
     */
    var mimeType: String
    /**
     * 专辑
     */
    var album: String
    /**
     * 艺术家
     */
    var artist: String
    fun getNameFormat(): String
    fun getDurationFormat(): String
}
