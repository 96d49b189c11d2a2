/*
 * Base class for ad channels: each instance starts its network's SDK initialization as soon as it
 * is built, then serves load and bid requests for seven ad formats. Every load or bid call first
 * waits for that init job and, if init did not reach Success, starts one fresh attempt under a
 * mutex before giving up with a failure unit or an empty result. The suspend entry points wrap the
 * callback variants: they launch them and resume a continuation with whatever the callback hands
 * back. The callback variants dispatch on AdType to overridable per-format hooks whose defaults
 * report failure. Subclasses supply initAsync or initChl and the hooks they support; create picks
 * the subclass from AdChannelType, and AdUnitBase holds the state shared by the units channels
 * return.
 */
package com.cydelor.plutussdk.channel

import android.app.Activity
import android.content.Context
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdManager
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob
import com.cydelor.plutussdk.channel.chlImpl.AdChlDigitalturbine
import com.cydelor.plutussdk.channel.chlImpl.AdChlFallback
import com.cydelor.plutussdk.channel.chlImpl.AdChlHelium
import com.cydelor.plutussdk.channel.chlImpl.AdChlMintegral
import com.cydelor.plutussdk.channel.chlImpl.AdChlPangle
import com.cydelor.plutussdk.channel.chlImpl.AdChlTopon
import com.cydelor.plutussdk.channel.chlImpl.AdChlTradplus
import com.cydelor.plutussdk.channel.unitImpl.AdUnitFailed
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.common.AdType
import com.cydelor.plutussdk.concurrence.resumeSafely
import com.cydelor.plutussdk.concurrence.safeResume
import errors.AdError2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class AdChannel(
    @get:JvmName("adContextValue") protected val context: AdContext,
    @get:JvmName("appIdValue") val appId: String,
    protected val erpChannel: String,
    protected val adSlotId: Int,
    val type: AdChannelType,
    val channelListener: ChannelListener?
) {
    /**
     * One AdUnitFailed per channel, so every failed load from this channel hands back the same
     * object.
     */
    protected val failedUnit = AdUnitFailed(context)

    /**
     * Declared above initJob because property initializers run in order, so this already holds
     * None when the init job is created. It stays None only until the first job finishes.
     */
    protected var initStatus: InitStatus = InitStatus.None

    private val initMutex = Mutex()

    /**
     * Reassigned by joinAndCheckChlInit for retries, so it always refers to the latest init
     * attempt.
     */
    private var initJob: Job = createAndLaunchChlInitJob()

    /**
     * These flags have private setters, so only setOption can change them; subclasses read them.
     * Null means the option was never set.
     */
    protected var userConsent: Boolean? = null
        private set
    protected var ageRestricted: Boolean? = null
        private set
    private var userGender: String? = null
    protected var usPrivacyLimit: Boolean? = null
        private set
    private var userAge: Int? = null

    private fun createAndLaunchChlInitJob(): Job {
        return context.launch {
            Logger2.info("[Plutus]AdChannel", "chl ${type.value} init start")
            // A null result from awaitResult counts as Failure, so initStatus is never left at
            // None once a job finishes. The listener is told after each attempt, retries included.
            initStatus = context.awaitResult<InitStatus> { initAsync(it) } ?: InitStatus.Failure
            channelListener?.onInitResult(initStatus == InitStatus.Success, type)
        }
    }

    private suspend fun awaitChlInit() {
        // If the job has already finished, this returns at once without suspending.
        if (!initJob.isCompleted) {
            Logger2.debug("[Plutus]AdChannel", "chl ${type.value} init is not completed, join")
            initJob.join()
        }
    }

    // Waits for init and starts it once more if it did not succeed.
    private suspend fun joinAndCheckChlInit() {
        awaitChlInit()

        if (initStatus != InitStatus.Success) {
            initMutex.withLock {
                // Another caller may already have started a new attempt; then join that one.
                if (initStatus != InitStatus.Success && initJob.isCompleted) {
                    Logger2.error("[Plutus]AdChannel", "chl ${type.value} init failure, re-init")
                    initJob = createAndLaunchChlInitJob()
                }
            }
            // This joins whichever job is current after the lock. If the retry also fails,
            // initStatus stays Failure and the caller returns its failure value; there is no
            // further loop.
            awaitChlInit()
        }
    }

    /**
     * Turns the callback-based load into a suspend call. The early init check lets a failed
     * channel return failedUnit without launching anything.
     */
    suspend fun loadAd(param: AdLoadParam): AdUnit {
        joinAndCheckChlInit()

        if (initStatus != InitStatus.Success) {
            Logger2.error("[Plutus]AdChannel", "chl ${type.value} loadAd error, init is failure")
            return failedUnit
        }

        // loadAdWithCallback runs in its own coroutine and repeats the init check, which returns
        // at once after Success. If awaitResult yields null, the caller gets failedUnit.
        return context.awaitResult { cont ->
            context.launch {
                loadAdWithCallback(param) {
                    resumeSafely(cont, it)
                }
            }
        } ?: failedUnit
    }

    /**
     * The callback is invoked with the unit from the matching format hook, or with failedUnit when
     * init failed or the format has no hook.
     */
    suspend fun loadAdWithCallback(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        joinAndCheckChlInit()

        if (initStatus != InitStatus.Success) {
            Logger2.error("[Plutus]AdChannel", "chl ${type.value} loadAd error, init is failure")
            cb.deliver(failedUnit)
            return
        }

        // Each format has two levels of defaults: loadBanner calls loadAdBA, which delivers
        // failedUnit. A subclass may override either name; overriding neither leaves that format
        // failing.
        when (param.adType) {
            AdType.BA -> loadBanner(param, cb)
            AdType.NA -> loadNative(param, cb)
            AdType.RW -> loadRewarded(param, cb)
            AdType.RWIS -> loadRewardedInterstitial(param, cb)
            AdType.IS -> loadInterstitial(param, cb)
            AdType.SP -> loadSplash(param, cb)
            AdType.MREC -> loadMrec(param, cb)
            else -> cb.deliver(failedUnit)
        }
    }

    /** Starts the network's SDK and resumes cb with the outcome; channels write initAsync or initChl. */
    open fun initAsync(cb: CancellableContinuation<InitStatus>) = initChl(cb)

    /**
     * Default for channels that override neither init method: init resolves to Failure, so every
     * load returns failedUnit and every bid returns an empty result.
     */
    open fun initChl(cb: CancellableContinuation<InitStatus>) {
        cb.safeResume(InitStatus.Failure)
    }

    fun getContext(): AdContext = context
    val adContext: AdContext get() = context
    fun getAppId(): String = appId

    protected open fun loadBanner(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdBA(param, cb)

    protected open fun loadNative(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdNA(param, cb)

    protected open fun loadInterstitial(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdIS(param, cb)

    protected open fun loadRewarded(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdRW(param, cb)

    protected open fun loadRewardedInterstitial(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdRWIS(param, cb)

    protected open fun loadSplash(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdSP(param, cb)

    protected open fun loadMrec(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdMREC(param, cb)

    // the same formats under the names some channels write
    protected open fun loadAdBA(param: AdLoadParam, cb: (AdUnit) -> Unit) = cb.deliver(failedUnit)
    protected open fun loadAdNA(param: AdLoadParam, cb: (AdUnit) -> Unit) = cb.deliver(failedUnit)
    protected open fun loadAdIS(param: AdLoadParam, cb: (AdUnit) -> Unit) = cb.deliver(failedUnit)
    protected open fun loadAdRW(param: AdLoadParam, cb: (AdUnit) -> Unit) = cb.deliver(failedUnit)
    protected open fun loadAdRWIS(param: AdLoadParam, cb: (AdUnit) -> Unit) = cb.deliver(failedUnit)
    protected open fun loadAdSP(param: AdLoadParam, cb: (AdUnit) -> Unit) = cb.deliver(failedUnit)
    protected open fun loadAdMREC(param: AdLoadParam, cb: (AdUnit) -> Unit) = cb.deliver(failedUnit)

    /**
     * Unknown keys are ignored. A known key with a value of the wrong type throws
     * ClassCastException from the cast, for example "UserAge" with a String.
     */
    open fun setOption(key: String, value: Any) {
        when (key) {
            "UserConsent" -> userConsent = value as Boolean
            "UserAge" -> userAge = value as Int
            "UserGender" -> userGender = value as String
            "USPrivacyLimit" -> usPrivacyLimit = value as Boolean
            "AgeRestricted" -> ageRestricted = value as Boolean
        }
    }

    /**
     * The bid counterpart of loadAd. Failures surface as AdUnitResult.empty() rather than
     * failedUnit, both when init fails and when awaitResult yields null.
     */
    suspend fun bidAd(param: AdLoadParam): AdUnitResult {
        joinAndCheckChlInit()

        if (initStatus != InitStatus.Success) {
            Logger2.error("[Plutus]AdChannel", "chl ${type.value} bidAd error, init is failure")
            return AdUnitResult.empty()
        }

        return context.awaitResult { cont ->
            context.launch {
                bidAdWithCallback(param) {
                    resumeSafely(cont, it)
                }
            }
        } ?: AdUnitResult.empty()
    }

    suspend fun bidAdWithCallback(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        joinAndCheckChlInit()

        if (initStatus != InitStatus.Success) {
            Logger2.error("[Plutus]AdChannel", "chl ${type.value} loadAd error, init is failure")
            cb.deliver(AdUnitResult.empty())
            return
        }

        // The dispatch mirrors loadAdWithCallback, but with one default level: each bid hook
        // delivers an empty result unless a subclass overrides it.
        when (param.adType) {
            AdType.BA -> bidBanner(param, cb)
            AdType.NA -> bidNative(param, cb)
            AdType.RW -> bidRewarded(param, cb)
            AdType.RWIS -> bidRewardedInterstitial(param, cb)
            AdType.IS -> bidInterstitial(param, cb)
            AdType.SP -> bidSplash(param, cb)
            AdType.MREC -> bidMrec(param, cb)
            else -> cb.deliver(AdUnitResult.empty())
        }
    }

    /**
     * All seven bid hooks share this default, so a channel bids only on the formats it overrides.
     */
    protected open fun bidBanner(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        cb.deliver(AdUnitResult.empty())
    }

    protected open fun bidNative(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        cb.deliver(AdUnitResult.empty())
    }

    protected open fun bidInterstitial(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        cb.deliver(AdUnitResult.empty())
    }

    protected open fun bidRewarded(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        cb.deliver(AdUnitResult.empty())
    }

    protected open fun bidRewardedInterstitial(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        cb.deliver(AdUnitResult.empty())
    }

    protected open fun bidSplash(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        cb.deliver(AdUnitResult.empty())
    }

    protected open fun bidMrec(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        cb.deliver(AdUnitResult.empty())
    }

    /**
     * Called from the init job after every attempt, so a channel that keeps failing reports once
     * per retry.
     */
    interface ChannelListener {
        fun onInitResult(isSuccess: Boolean, channel: AdChannelType)
    }

    enum class InitStatus {
        None,
        Success,
        Failure;
    }

    /**
     * Common state for ad units built by channels; the unit's Context is kept separate from the
     * channel's AdContext.
     */
    abstract class AdUnitBase(
        @get:JvmName("contextValue") val context: Context,
        @get:JvmName("adUnitIdValue") val adUnitId: String,
        val floorPrice: Double,
    ) {
        /**
         * The JvmName annotations rename the JVM property accessors so they do not clash with the
         * explicit getX/setX functions below, which have the same JVM signatures.
         */
        @get:JvmName("priceValue") @set:JvmName("priceAssign")
        var price: Double = 0.0
        @get:JvmName("statusCallbackValue") @set:JvmName("statusCallbackAssign")
        var statusCallback: ((AdUnit.Status) -> Unit)? = null
        @get:JvmName("lastErrorValue") @set:JvmName("lastErrorAssign")
        var lastError: AdError2? = null
        @get:JvmName("customDataValue") @set:JvmName("customDataAssign")
        var customData: String? = null

        /**
         * Plain property with default accessors; it has no explicit accessor functions, so no
         * renaming is needed.
         */
        var isWon = false

        @set:JvmName("rankAssign")
        var rank = -1
        @set:JvmName("errorCodeAssign")
        var errorCode = -2

        // the same members in the accessor form some channels write
        fun getContext(): Context = context
        fun getAdUnitId(): String = adUnitId
        fun getPrice(): Double = price
        fun setPrice(value: Double) { price = value }
        fun getStatusCallback() = statusCallback
        fun setStatusCallback(value: ((AdUnit.Status) -> Unit)?) { statusCallback = value }
        fun getLastError() = lastError
        fun setLastError(value: AdError2?) { lastError = value }
        /**
         * Callers of this accessor get an empty string instead of null when no custom data was
         * set.
         */
        fun getCustomData(): String = customData ?: ""
        fun setCustomData(value: String?) { customData = value }
        fun setRank(value: Int) { rank = value }
        fun setErrorCode(value: Int) { errorCode = value }

        /**
         * This hook, onReset and onAttachActivity do nothing by default; units override the ones
         * they need.
         */
        open fun onBidResult(price: Double, win: Boolean) {

        }

        open fun onReset() {

        }

        open fun onAttachActivity(activity: Activity) {

        }

        /**
         * Dropping the callback means later status changes reach no one, and the unit no longer
         * holds a reference to the listener.
         */
        open fun release() {
            statusCallback = null
        }
    }

    companion object {
        /**
         * Each known type gets its own channel class with all constructor arguments. Any other
         * type gets AdChlFallback, which receives only the context and listener, so appId,
         * erpChannel and adSlotId are dropped for it.
         */
        fun create(context: AdContext, type: AdChannelType, appId: String, erpChannel: String, adSlotId: Int, listener: ChannelListener): AdChannel {
            return when (type) {
                AdChannelType.Admob -> AdChlAdmob(context, appId, erpChannel, adSlotId, listener)
                AdChannelType.AdManager -> AdChlAdManager(context, appId, erpChannel, adSlotId, listener)
                AdChannelType.Helium -> AdChlHelium(context, appId, erpChannel, adSlotId, listener)
                AdChannelType.Pangle -> AdChlPangle(context, appId, erpChannel, adSlotId, listener)
                AdChannelType.Topon -> AdChlTopon(context, appId, erpChannel, adSlotId, listener)
                AdChannelType.Tradplus -> AdChlTradplus(context, appId, erpChannel, adSlotId, listener)
                AdChannelType.Mintegral -> AdChlMintegral(context, appId, erpChannel, adSlotId, listener)
                AdChannelType.Digitalturbine -> AdChlDigitalturbine(context, appId, erpChannel, adSlotId, listener)
                else -> AdChlFallback(context, listener)
            }
        }
    }
}
