/*
 * Turns system volume-change broadcasts for the music stream into a 0 to 1 fraction for an
 * optional VolumeListener. It matches the action and the stream-type extra by their raw string
 * names and ignores every other stream. Because the base-class Context is null here, it looks up
 * the AudioManager lazily from the Context passed to onReceive.
 */
package com.cydelor.slideplayersdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

import com.cydelor.advanceditor.editbase.util.LogUtil;

public class SysVolumeBroadcastReceiver extends BaseReceiver {

    private VolumeListener volumeListener;
    private AudioManager audioManager;

    /**
     * Passes a null Context to the base class, so the inherited context field is never usable
     * here, and only the Context passed to onReceive is used.
     */
    protected SysVolumeBroadcastReceiver() {
        super(null);
    }

    public void setListener(VolumeListener listener) {
        this.volumeListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "android.media.VOLUME_CHANGED_ACTION")) {
            // A missing extra yields -1, which never equals STREAM_MUSIC, so such broadcasts are
            // dropped.
            int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
            LogUtil.log("SysVolumeBroadcastRecei", "onReceive," + "streamType : " + streamType);
            if (streamType == AudioManager.STREAM_MUSIC) {
                if (audioManager == null && context != null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
                // Without an AudioManager, the fallbacks 0 and 1 give 0 / 1 = 0 rather than a
                // division by zero. With one, volume 7 of a maximum of 15 gives 7 / 15, about
                // 0.467.
                int volume = audioManager == null ? 0 : audioManager.getStreamVolume(streamType);
                int maxVolume = audioManager == null ? 1 : audioManager.getStreamMaxVolume(streamType);
                LogUtil.log("SysVolumeBroadcastRecei", "onReceive,volume : " + volume + " maxVolume: " + maxVolume);
                if (volumeListener != null) {
                    volumeListener.onVolumeChanged(volume * 1f / maxVolume);
                }
            }
        }
    }

    public interface VolumeListener {
        void onVolumeChanged(float volume);
    }
}
