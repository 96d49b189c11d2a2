/*
 * Holds one audio file's metadata for the music picker. It passes between components as a
 * Parcelable, and it formats its name and duration for display.
 */
package com.cydelor.slideplayer.module.music

import android.os.Parcel
import android.os.Parcelable
import com.calnonex.component.base.component.music.IAudioInfo
import java.util.Locale

/**
 * A local audio file found in the media store.
 */
class AudioInfo(
    override var name: String,
    override var path: String,
    override var size: Long,
    override var duration: Long,
    override var createTime: Long,
    override var mimeType: String,
    override var album: String = "",
    override var artist: String = ""
) : IAudioInfo {

    /** The name without its extension. */
    override fun getNameFormat(): String = name.substringBeforeLast('.')

    /** The duration as m:ss. */
    override fun getDurationFormat(): String {
        // Milliseconds are cut to whole seconds, then split into minutes and zero-padded seconds.
        // For example, 125400 ms gives 125 s, shown as "2:05", and an hour shows as "60:00".
        val seconds = duration / 1000
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields are written as path, name, duration, size, createTime, mimeType, album, artist.
        // This is not the constructor's order, and createFromParcel must read them back in exactly
        // this order.
        dest.writeString(path)
        dest.writeString(name)
        dest.writeLong(duration)
        dest.writeLong(size)
        dest.writeLong(createTime)
        dest.writeString(mimeType)
        dest.writeString(album)
        dest.writeString(artist)
    }

    companion object CREATOR : Parcelable.Creator<AudioInfo> {
        override fun createFromParcel(source: Parcel): AudioInfo {
            // A null string read back becomes an empty string, so a parceled copy never holds null
            // text.
            val path = source.readString() ?: ""
            val name = source.readString() ?: ""
            val duration = source.readLong()
            val size = source.readLong()
            val createTime = source.readLong()
            return AudioInfo(name, path, size, duration, createTime, source.readString() ?: "",
                source.readString() ?: "", source.readString() ?: "")
        }

        override fun newArray(size: Int): Array<AudioInfo?> = arrayOfNulls(size)
    }
}
