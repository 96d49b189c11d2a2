package com.cydelor.base.adscene

import java.io.Serializable

/**
 * 直接展示广告的展示策略信息
 */
data class DirectShowStrategyInfo(
    /**
     * 展示的广告类型
     */
    private var showAdType: Int
) : Serializable
