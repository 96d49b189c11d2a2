package com.cydelor.moblie.universal_track

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Runs in the ":event" process (see the manifest): takes the events and commands that the app's
 * other processes send and hands them to the channels there.
 */
class TrackEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        UniversalTracker.getInstance().onForwarded(intent)
    }
}
