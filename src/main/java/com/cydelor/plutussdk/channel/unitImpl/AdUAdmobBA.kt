package com.cydelor.plutussdk.channel.unitImpl

import android.view.View
import android.view.ViewGroup
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdViewSize
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob
import com.cydelor.plutussdk.channel.createLayoutParams

/**
 * AdMob's banner: show() moves the banner view into the RootView (its only child). The banner
 * reports Shown itself on its impression, or here when that came before the show.
 */
open class AdUAdmobBA(context: AdContext, param: AdLoadParam, ad: AdChlAdmob.BannerAd) :
    AdUnitAdapter<AdChlAdmob.BannerAd>(context, param, ad) {

    override fun hasView() = true

    override fun createView(root: ViewGroup, param: AdShowParams): View = ad.adView

    override fun layoutParams(root: ViewGroup) = createLayoutParams(root.context, param.get<AdViewSize>("ViewSize"))

    override fun onViewShown() {
        ad.setResumed(true)
        if (ad.pendingShow) {
            ad.pendingShow = false
            updateStatus(Status.Shown)
            notifyListener()
        }
    }
}
