package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.concurrence.safeResume
import kotlinx.coroutines.CancellableContinuation

/**
 * The channel of a network the app does not carry: it never starts, so every load and bid of its
 * units fails at once.
 */
internal class AdChlFallback(context: AdContext, listener: AdChannel.ChannelListener) :
    AdChannel(context, "", "", 0, AdChannelType.None, listener) {
    override fun initAsync(cb: CancellableContinuation<InitStatus>) {
        cb.safeResume(InitStatus.Failure)
    }
}
