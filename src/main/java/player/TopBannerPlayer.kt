package player

import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView

/**
 * Plays the looping video at the top of a guide page in a VideoView. [onStart] runs when the
 * first frame is on screen; a video that can't be played is skipped quietly, so whatever covers
 * the video area stays.
 */
class TopBannerPlayer(private val activity: Activity) {

    private var videoView: VideoView? = null

    fun playVideo(view: VideoView, uri: String, volume: Float, onStart: () -> Unit) {
        release()
        videoView = view
        view.setOnPreparedListener { mp ->
            mp.isLooping = true
            mp.setVolume(volume, volume)
            mp.setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && !activity.isFinishing) onStart()
                false
            }
            view.start()
        }
        view.setOnErrorListener { _, _, _ -> true }
        view.setVideoURI(Uri.parse(uri))
    }

    fun play(view: VideoView, uri: String, volume: Float, onStart: () -> Unit) = playVideo(view, uri, volume, onStart)

    fun release() {
        videoView?.stopPlayback()
        videoView = null
    }
}
