package com.cydelor.base.adscene

import java.io.Serializable

/**
 * 带竞价的全局展示参数策略信息
 */
data class GlobalBiddingAdPriceShowStrategyInfo(
    /**
     * 竞价策略
     */
    private var biddingStrategy: Int,
    /**
     * 自定义逻辑类名称
     */
    private var customLogicalClassName: String?
) : Serializable
