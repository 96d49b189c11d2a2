/*
 * Stands in for the music module without doing anything. Playback, clipping, query and callback
 * setters return at once without storing or calling anything, getMediaDuration reports 0 and
 * exportConfig reports null. The only live pieces are a config object that just holds what is set
 * on it and one shared player whose methods do nothing.
 */
package defaults

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.calnonex.component.base.component.music.IAudioPlayer
import com.calnonex.component.base.component.music.IMusicCallback
import com.calnonex.component.base.component.music.IMusicComponent
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.music.IMusicLoadCallback

/**
 * The factory's music component while no music module is registered: no music list, no playback,
 * no clipping.
 */
class MusicComponentStub : IMusicComponent {
    /**
     * A plain holder for the values a caller sets; nothing here reads them back, because
     * setMusicConfig discards whatever config it is given.
     */
    private class Config : IMusicConfig {
        override var filePath: String? = null
        override var filename: String? = null
        /**
         * Stays -1 until setLayerId is called.
         */
        private var layerId: Int = -1
        override fun setLayerId(layerId: Int) {
            this.layerId = layerId
        }
        override fun getLayerId(): Int = layerId
    }

    /**
     * A single no-op player, so getAudioPlayer hands back the same instance on each call and never
     * null.
     */
    private val player = object : IAudioPlayer {
        override fun play(context: Context, path: String) {}
        override fun onDestroy() {}
        override fun onResume() {}
        override fun onPause() {}
    }

    /**
     * A new Config on each call, so configs from separate calls share no state.
     */
    override fun newMusicConfig(): IMusicConfig = Config()
    override fun setMusicConfig(config: IMusicConfig) {}
    /**
     * Null even after setMusicConfig, since the stub keeps no config.
     */
    override fun exportConfig(): IMusicConfig? = null
    override fun startPlay(context: Context) {}
    override fun pausePlay() {}
    override fun resumePlay() {}
    override fun release() {}
    override fun getAudioPlayer(): IAudioPlayer = player
    override fun clipMusic(context: Context, srcPath: String?, start: Long, end: Long) {}
    override fun getMediaDuration(musicPath: String?): Long = 0L
    override fun queryMusicList(activity: FragmentActivity) {}
    override fun setLoop(loop: Boolean) {}
    override fun seekTo(position: Long) {}
    override fun setMute(mute: Boolean) {}
    override fun setClipSuffix(suffix: String) {}
    override fun setMusicLoadCallback(callback: IMusicLoadCallback?) {}
    override fun setMusicCallback(callback: IMusicCallback?) {}
}
