package com.cydelor.base.manager

import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.AppConfigCache

/**
 * Handle the logic relative VIP.
 */
object VipManager {



    /** Live Bus to observe the vip change.  */
    const val VIP_STATUS_CHANGE_EVENT = "vip_live_bus_change"

    /** Live Bus to observe the ad vip change.  */
    const val AD_VIP_STATUS_CHANGE_EVENT = "vip_live_bus_change_by_ad"

    private var adTemplateId: String? = null

    /** Get whether is VIP or not.  */

    fun isVip(defaultValue: Boolean): Boolean {
        return AppConfigCache.isVip(defaultValue)
    }

    /** Set whether is VIP or not.  */
    fun setVip(value: Boolean) {
        AppConfigCache.setVip(value)
        // The status is stored before it is posted, so observers of VIP_STATUS_CHANGE_EVENT that
        // read isVip() get the new value.
        LiveEventBus.get<Boolean>(VIP_STATUS_CHANGE_EVENT).post(value)
    }

    /** Template that grants ad VIP; setting it updates the ad VIP state.  */
    private var adTemplate: TemplateItem? = null

    fun getAdTemplate(): TemplateItem? = adTemplate

    fun setAdTemplate(value: TemplateItem?) {
        // Ad VIP is active exactly when a template is set; passing null clears it and posts false.
        adVipActive = value != null
        LiveEventBus.get<Boolean>(AD_VIP_STATUS_CHANGE_EVENT).post(adVipActive)
        adTemplate = value
    }

    private var adVipActive: Boolean = false

    fun setAdTemplateId(value: String?) {
        // This shares adVipActive with setAdTemplate, so whichever of the two was called last
        // decides the state.
        adVipActive = value != null
        LiveEventBus.get<Boolean>(AD_VIP_STATUS_CHANGE_EVENT).post(adVipActive)
        adTemplateId = value
    }

    fun isAdVipActive(): Boolean {
        return adVipActive
    }
}
