package com.cydelor.base

import android.app.Application
import com.cydelor.moblie.universal_track.UniversalConfig
import com.cydelor.moblie.universal_track.trackchannel.config.AdjustTrackConfig
import com.cydelor.moblie.universal_track.trackchannel.config.FaceBookTrackConfig
import com.cydelor.moblie.universal_track.trackchannel.config.FireBaseTrackConfig
import com.cydelor.moblie.universal_track.trackchannel.config.ITrackConfig
import picture.editor.pictureeditor.pics.fx.R

/** The tracker's start settings of this app: the channel keys, and whether this process tracks. */
object UniversalTrackerConfig {
    /**
     * trackProcess is true in the ":event" process, which runs the channels; the other processes
     * pass false and send their events there.
     */
    @JvmStatic
    fun create(application: Application, trackProcess: Boolean): UniversalConfig {
        val configs = HashMap<String, ITrackConfig>()
        configs["adjust_config"] = AdjustTrackConfig().apply {
            appToken = application.getString(R.string.adjust_app_token)
        }
        configs["facebook_config"] = FaceBookTrackConfig().apply {
            pixelId = application.getString(R.string.facebook_app_id)
        }
        configs["firebase_config"] = FireBaseTrackConfig()
        return UniversalConfig(application, configs, false, trackProcess)
    }
}
