/*
 * Turns the Mintegral SDK's listener calls into the flow of AdChlMintegral. Each load listener
 * holds its own unit: on success it passes that unit to success, and on failure it calls failure
 * with code -1 and the message, or an empty string when the message is null. Show-time events
 * become AdUnit statuses through the unit's statusCallback and are dropped while that callback is
 * null. A won bid leaves its response in the AdLoadParam, where the later load picks it up.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.AdUnitResult
import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.concurrence.safeResume
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.NativeAdvancedAdListener
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.SDKInitStatusListener
import errors.AdError2
import kotlinx.coroutines.CancellableContinuation

// The Mintegral SDK's listeners of AdChlMintegral: each turns the SDK's answers into the
// channel's results (init status, bid result, loaded unit or error) and the unit's statuses.

/** Ends the channel's start with the SDK's answer. */
internal class InitCallback(
    private val chl: AdChlMintegral,
    private val cb: CancellableContinuation<AdChannel.InitStatus>,
) : SDKInitStatusListener {
    override fun onInitSuccess() = cb.safeResume(AdChannel.InitStatus.Success)
    /**
     * The SDK's failure message is dropped; the start only learns Failure.
     */
    override fun onInitFail(error: String?) = cb.safeResume(AdChannel.InitStatus.Failure)
}

/**
 * A won bid stores its response and price in the load param ("BidResponse", "BidPrice"), where
 * the channel's load reads them.
 */
internal class BidCallback(
    private val cb: (AdUnitResult) -> Unit,
    private val param: AdLoadParam,
    private val chl: AdChlMintegral,
) : BidListennning {
    override fun onSuccessed(response: BidResponsed) {
        // A missing or non-numeric price becomes 0.0 (for example "1.25" gives 1.25 and "abc"
        // gives 0.0), and the bid is still reported as a success.
        val price = response.price?.toDoubleOrNull() ?: 0.0
        // Both values are stored before dispatch, so the param already holds them by the time the
        // caller acts on the result.
        param.put("BidResponse", response)
        param.put("BidPrice", price)
        cb.dispatch(AdUnitResult(price, true))
    }

    /**
     * The SDK's error text is not passed on; the caller gets a failed result at price 0.0.
     */
    override fun onFailed(error: String?) = cb.dispatch(AdUnitResult.failed())
}

internal class BannerAdListener(
    private val success: (AdChannel.AdUnitBase) -> Unit,
    private val unit: AdChlMintegral.BannerAdUnit,
    private val failure: (Int, String) -> Unit,
) : com.mbridge.msdk.out.BannerAdListener {
    override fun onLoadSuccessed(ids: MBridgeIds?) {
        // The banner is marked ready before success is called, so whatever runs in success sees a
        // loaded unit.
        unit.setReady(true)
        success(unit)
    }

    override fun onLoadFailed(ids: MBridgeIds?, error: String?) = failure(-1, error ?: "")
    override fun onLogImpression(ids: MBridgeIds?) { unit.statusCallback?.invoke(AdUnit.Status.Shown) }
    override fun onClick(ids: MBridgeIds?) { unit.statusCallback?.invoke(AdUnit.Status.Clicked) }
    override fun onCloseBanner(ids: MBridgeIds?) { unit.statusCallback?.invoke(AdUnit.Status.Closed) }
}

internal class InterstitialVideoListener(
    private val success: (AdChannel.AdUnitBase) -> Unit,
    private val unit: AdChlMintegral.InterstitialAdUnit,
    private val failure: (Int, String) -> Unit,
) : NewInterstitialListener {
    /**
     * Success comes when the resources finish loading; unlike the banner listener, this sets no
     * ready flag.
     */
    override fun onResourceLoadSuccess(ids: MBridgeIds?) = success(unit)
    override fun onResourceLoadFail(ids: MBridgeIds?, error: String?) = failure(-1, error ?: "")
    override fun onAdShow(ids: MBridgeIds?) { unit.statusCallback?.invoke(AdUnit.Status.Shown) }
    override fun onAdClicked(ids: MBridgeIds?) { unit.statusCallback?.invoke(AdUnit.Status.Clicked) }
    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) { unit.statusCallback?.invoke(AdUnit.Status.Closed) }
    override fun onShowFail(ids: MBridgeIds?, error: String?) {
        // The error is stored on the unit before ShowFailed is sent, so a listener that reacts to
        // ShowFailed can read it; a null message becomes "show failure".
        unit.lastError = AdError2(1001, "code: -1, msg: ${error ?: "show failure"}")
        unit.statusCallback?.invoke(AdUnit.Status.ShowFailed)
    }
}

/** The reward comes when the video has played to its end; RewardEnd and Closed follow on close. */
internal class RewardVideoListener(
    private val success: (AdChannel.AdUnitBase) -> Unit,
    private val unit: AdChlMintegral.RewardVideoAdUnit,
    private val failure: (Int, String) -> Unit,
) : com.mbridge.msdk.out.RewardVideoListener {
    override fun onVideoLoadSuccess(ids: MBridgeIds?) = success(unit)
    override fun onVideoLoadFail(ids: MBridgeIds?, error: String?) = failure(-1, error ?: "")
    override fun onAdShow(ids: MBridgeIds?) {
        // One show event sends two statuses back to back: Shown, then RewardStart.
        unit.statusCallback?.invoke(AdUnit.Status.Shown)
        unit.statusCallback?.invoke(AdUnit.Status.RewardStart)
    }
    /**
     * Rewarded is sent on video completion, ahead of RewardEnd and Closed, which come only with
     * the close.
     */
    override fun onVideoComplete(ids: MBridgeIds?) { unit.statusCallback?.invoke(AdUnit.Status.Rewarded) }
    override fun onVideoAdClicked(ids: MBridgeIds?) { unit.statusCallback?.invoke(AdUnit.Status.Clicked) }
    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
        unit.statusCallback?.invoke(AdUnit.Status.RewardEnd)
        unit.statusCallback?.invoke(AdUnit.Status.Closed)
    }
    override fun onShowFail(ids: MBridgeIds?, error: String?) {
        unit.lastError = AdError2(1001, "code: -1, msg: ${error ?: "show failure"}")
        unit.statusCallback?.invoke(AdUnit.Status.ShowFailed)
    }
}

internal class NativeAdListener(
    private val success: (AdChannel.AdUnitBase) -> Unit,
    private val unit: AdChlMintegral.NativeAdUnit,
    private val failure: (Int, String) -> Unit,
) : NativeAdvancedAdListener {
    override fun onLoadSuccessed(ids: MBridgeIds?) = success(unit)
    override fun onLoadFailed(ids: MBridgeIds?, error: String?) = failure(-1, error ?: "")
    override fun onLogImpression(ids: MBridgeIds?) {
        // The unit is marked playing before Shown is sent.
        unit.setPlaying(true)
        unit.statusCallback?.invoke(AdUnit.Status.Shown)
    }
    override fun onClick(ids: MBridgeIds?) { unit.statusCallback?.invoke(AdUnit.Status.Clicked) }
    override fun onClose(ids: MBridgeIds?) { unit.statusCallback?.invoke(AdUnit.Status.Closed) }
}

internal class SplashLoadListener(
    private val success: (AdChannel.AdUnitBase) -> Unit,
    private val unit: AdChlMintegral.SplashAdUnit,
    private val failure: (Int, String) -> Unit,
) : MBSplashLoadListener {
    /**
     * reqType is ignored; both kinds of request end in the same success and failure callbacks.
     */
    override fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int) = success(unit)
    override fun onLoadFailed(ids: MBridgeIds?, error: String?, reqType: Int) = failure(-1, error ?: "")
}
