package musicpanel

import com.cydelor.edit.music.bean.BeatMusicItem

/** What the template editor's music panel asks of its host. */
interface MusicViewCallback {
    fun onVisibilityChanged(visible: Boolean)
    fun onCancel()
    fun openLocalMusic()
    fun openCloudMusic()
    fun isMusicLongEnough(musicItem: BeatMusicItem): Boolean
    fun clipMusic(musicItem: BeatMusicItem)
    fun updateMusic(icon: String, path: String)
}
