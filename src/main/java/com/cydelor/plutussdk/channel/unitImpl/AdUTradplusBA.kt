/*
 * Gives AdUnitAdapter.show() the TradPlus banner view for the RootView, sized from the ViewSize
 * parameter.
 */
package com.cydelor.plutussdk.channel.unitImpl

import android.view.View
import android.view.ViewGroup
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdViewSize
import com.cydelor.plutussdk.channel.chlImpl.AdChlTradplus
import com.cydelor.plutussdk.channel.createLayoutParams

/** TradPlus's banner, moved into the RootView; it reports Shown itself on its impression. */
class AdUTradplusBA(context: AdContext, param: AdLoadParam, ad: AdChlTradplus.TradplusBanner) :
    AdUnitAdapter<AdChlTradplus.TradplusBanner>(context, param, ad) {

    /**
     * Makes show() fail with "parentView null" without a RootView, and lets close() report Closed
     * for this unit.
     */
    override fun hasView() = true

    override fun createView(root: ViewGroup, param: AdShowParams): View = ad.banner

    /**
     * Reads ViewSize from the unit's load parameters, not the show parameters.
     */
    override fun layoutParams(root: ViewGroup) = createLayoutParams(root.context, param.get<AdViewSize>("ViewSize"))
}
