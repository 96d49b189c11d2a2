package musicpanel

import com.calnonex.component.base.component.music.IMusicConfig
import com.cydelor.edit.music.bean.BeatMusicItem

/** The template editor's music panel as its helper drives it. */
interface MusicPanelView {
    fun setCallback(callback: MusicViewCallback?)
    fun setUp(config: IMusicConfig)
    fun show()
    fun handleActivityResult(requestCode: Int, resultCode: Int, musicItem: BeatMusicItem?)
    fun onBackPressed(): Boolean
    fun onResume()
    fun onPause()
    fun onDestroy()
}
