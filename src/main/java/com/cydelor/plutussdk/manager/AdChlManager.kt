package com.cydelor.plutussdk.manager

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.scene.AdUnitInfo

/**
 * The ad networks in use: one AdChannel per network and app id, created (and so started) when a
 * slot first asks for one of its units.
 */
class AdChlManager(private val context: AdContext) : AdChannel.ChannelListener {
    private val channels = HashMap<String, AdChannel>()

    @Synchronized
    fun getChannel(unit: AdUnitInfo, slotId: Int): AdChannel? {
        if (unit.channelType == AdChannelType.None) return null
        return channels.getOrPut("${unit.channelType.value}|${unit.appId}") {
            AdChannel.create(context, unit.channelType, unit.appId, context.userProfile.channel, slotId, this)
        }
    }

    override fun onInitResult(isSuccess: Boolean, channel: AdChannelType) {
        Logger2.info(TAG, "channel ${channel.value} init ${if (isSuccess) "success" else "failure"}")
    }

    companion object {
        private const val TAG = "[Plutus]AdChlManager"
    }
}
