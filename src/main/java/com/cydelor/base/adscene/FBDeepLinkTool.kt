/*
 * Fetches deferred install attribution and forwards one result to AttributionDispatcher.
 * startDeferredLinkFetch either asks TrafficSourceSdk for attribution while starting a 3-second
 * fallback timer or, when the Facebook SDK is not initialized, only starts the timer. The listener
 * callback and the timer both claim the shared fetchCompleted flag with compareAndSet, so
 * whichever comes first dispatches and the other does nothing. On timeout the SDK's current
 * attribution, whatever it holds then, is dispatched.
 */
package com.cydelor.base.adscene

import android.content.Context
import android.util.Log
import facebook.FacebookSdkHelper
import com.lanrovo.trafficsource.TrafficSourceSdk
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.Logger2
import dispatch.AttributionDispatcher
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.AttributionInfo
import attribution.AttributionCallback

class FBDeepLinkTool {
    companion object{

        private val TAG = "FBDeepLinkTool"
        private val fetchCompleted = AtomicBoolean(false)

        private fun fetchDeferredAppLinkData(context: Context) {
            Log.e(TAG, "fetchDeferredAppLinkData start...")
            // Reset before the timer is launched so that a flag left true by an earlier fetch does
            // not block this one.
            fetchCompleted.set(false)

            sendPreventMessage()
            Log.d(TAG, "onTimeout")

            TrafficSourceSdk.getInstance().fetchAttribution(DeferredLinkListener())
        }

        // 3秒内未收到回调时，使用当前已有的数据分发
        private fun sendPreventMessage(){
            CoroutineScope(Dispatchers.Default).launch {
                delay(3000)
                if (fetchCompleted.compareAndSet(false, true)) {
                    Logger2.log(TAG, "sendPreventMessage:${TrafficSourceSdk.getInstance().getAttribution()}");
                    AttributionDispatcher.getInstance().dispatch(TrafficSourceSdk.getInstance().getAttribution())
                }
            }
        }

        fun startDeferredLinkFetch() {
            if (FacebookSdkHelper.isInitialized()){
                fetchDeferredAppLinkData(AppContextHolder.getContext())
            }else{
                Log.d(TAG, "FB is not Initialized")
                sendPreventMessage()
            }

        }

        private class DeferredLinkListener : AttributionCallback {
            override fun onComplete(data: AttributionInfo) {
                if (fetchCompleted.compareAndSet(false, true)) {
                    Logger2.log(TAG, "onComplete:$data");
                    AttributionDispatcher.getInstance().dispatch(data)
                }
            }
        }

    }
}
