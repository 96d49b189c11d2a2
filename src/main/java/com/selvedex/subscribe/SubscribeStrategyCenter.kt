package com.selvedex.subscribe

import com.selvedex.subscribe.data.StrategyInfo

/**
 * Holds the subscription strategy that the server chose for this user: which page pairs open a
 * subscribe page, with which products. None until it is given one; the jump interceptor then
 * lets every route through.
 */
class SubscribeStrategyCenter private constructor() {
    @Volatile
    private var strategyInfo: StrategyInfo? = null

    fun getStrategyInfo(): StrategyInfo? = strategyInfo

    fun setStrategyInfo(info: StrategyInfo?) {
        strategyInfo = info
    }

    companion object {
        private val instance = SubscribeStrategyCenter()

        @JvmStatic
        fun getInstance(): SubscribeStrategyCenter = instance
    }
}
