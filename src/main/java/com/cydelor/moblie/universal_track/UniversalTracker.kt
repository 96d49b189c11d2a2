package com.cydelor.moblie.universal_track

import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData
import track.channel.AdjustTrackChannel
import track.channel.FaceBookTrackChannel
import track.channel.FireBaseTrackChannel
import track.core.ITrackChannel

/**
 * The app's tracker. In the process whose config says trackProcess (the ":event" process) it runs
 * the channels (Adjust, FaceBook, FireBase) and hands each event to all of them and each command
 * to the one named. In the other processes it sends events and commands to that process.
 */
class UniversalTracker private constructor() {
    private var config: UniversalConfig? = null
    private val channels = LinkedHashMap<String, ITrackChannel>()
    private var callback: TrackEventCallback? = null

    @Volatile
    private var initialized = false

    /** The screens' events (analytics.Analytics) come to the tracker as custom events. */
    private val analyticsSink = object : Analytics.Sink {
        override fun onEvent(name: String, params: Bundle) {
            trackEvent(EventData.create(4, name, params))
        }
    }

    /** Once per Application and role: a new one (a new process, or a test's) starts over. */
    @Synchronized
    fun init(config: UniversalConfig) {
        val current = this.config
        if (initialized && current?.getApplication() === config.getApplication() &&
            current?.isTrackProcess() == config.isTrackProcess()) return
        this.config = config
        channels.clear()
        TrackLogger.enabled = config.isDebug()
        if (config.isTrackProcess()) {
            try {
                channels["Adjust"] = AdjustTrackChannel().also { it.init(config) }
            } catch (e: Exception) {
                TrackLogger.e(TAG, "Adjust channel not started: $e")
            }
            try {
                channels["FaceBook"] = FaceBookTrackChannel().also { it.init(config) }
            } catch (e: Exception) {
                TrackLogger.e(TAG, "FaceBook channel not started: $e")
            }
            channels["FireBase"] = FireBaseTrackChannel().also { it.init(config) }
        }
        initialized = true
        Analytics.addSink(analyticsSink)
        TrackLogger.d(TAG, "init, channels: ${channels.keys}")
    }

    fun isInitialized(): Boolean = initialized

    fun setLogEnabled(enabled: Boolean) {
        TrackLogger.enabled = enabled
    }

    /** Called after each channel has taken an event, with the channel's name. */
    fun setTrackEventCallback(callback: TrackEventCallback?) {
        this.callback = callback
    }

    fun trackEvent(eventData: EventData) {
        val cfg = config ?: return
        if (cfg.isTrackProcess()) {
            for ((name, channel) in synchronized(this) { channels.entries.toList() }) {
                try {
                    channel.trackEvent(eventData)
                    callback?.onEvent(name, eventData)
                } catch (e: Exception) {
                    TrackLogger.e(TAG, "$name trackEvent: $e")
                }
            }
        } else {
            forward(cfg, Intent(ACTION_EVENT)
                .putExtra(EXTRA_KEY, eventData.eventKey)
                .putExtra(EXTRA_TYPE, eventData.dataType)
                .putExtra(EXTRA_DATA, eventData.eventData))
        }
    }

    /** Hands the command to the channel of that name ("Adjust", "FaceBook", "FireBase"). */
    fun sendCommand(channelName: String, commendData: CommendData) {
        val cfg = config ?: return
        if (cfg.isTrackProcess()) {
            channels[channelName]?.handleCommand(commendData)
                ?: TrackLogger.d(TAG, "no channel $channelName for $commendData")
        } else {
            forward(cfg, Intent(ACTION_COMMAND)
                .putExtra(EXTRA_CHANNEL, channelName)
                .putExtra(EXTRA_KEY, commendData.exeCommend)
                .putExtra(EXTRA_DATA, commendData.commendData))
        }
    }

    private fun forward(cfg: UniversalConfig, intent: Intent) {
        val context: Context = cfg.getApplication() ?: return
        intent.setClass(context, TrackEventReceiver::class.java)
        context.sendBroadcast(intent)
    }

    /** An event or command sent by another process; only the tracking process takes it. */
    internal fun onForwarded(intent: Intent) {
        if (config?.isTrackProcess() != true) {
            TrackLogger.d(TAG, "not the tracking process, dropped ${intent.action}")
            return
        }
        val data: Bundle? = intent.getBundleExtra(EXTRA_DATA)
        when (intent.action) {
            ACTION_EVENT -> trackEvent(EventData.create(intent.getIntExtra(EXTRA_TYPE, 4),
                intent.getStringExtra(EXTRA_KEY), data))
            ACTION_COMMAND -> sendCommand(intent.getStringExtra(EXTRA_CHANNEL) ?: return,
                CommendData().apply {
                    setExeCommend(intent.getStringExtra(EXTRA_KEY))
                    setCommendData(data)
                })
        }
    }

    companion object {
        private const val TAG = "UniversalTracker"
        const val ACTION_EVENT = "com.cydelor.moblie.universal_track.EVENT"
        const val ACTION_COMMAND = "com.cydelor.moblie.universal_track.COMMAND"
        private const val EXTRA_KEY = "key"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_DATA = "data"
        private const val EXTRA_CHANNEL = "channel"

        private val INSTANCE = UniversalTracker()

        @JvmStatic
        fun getInstance(): UniversalTracker = INSTANCE
    }
}
