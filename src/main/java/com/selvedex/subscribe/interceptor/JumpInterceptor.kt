/*
 * Sits in the router's interceptor chain and decides, for each route, whether to let it through or
 * replace it with the subscription page. VIP users always pass. For other users, the strategy
 * config from SubscribeStrategyCenter is searched for an entry whose source and target pages match
 * this navigation. If the strategy info or its config is missing, an error is logged and the route
 * continues.
 */
package com.selvedex.subscribe.interceptor

import android.app.Activity
import android.text.TextUtils
import callback.InterceptorCallback
import com.cydelor.base.AppConfigCache
import com.cydelor.base.RouterHelper
import router.TaskCacheManager
import com.cydelor.base.util.overrideOpenTransition
import com.cydelor.common.utils.Logger2
import com.selvedex.subscribe.SubscribeStrategyCenter
import com.selvedex.subscribe.data.SubscribeData
import interception.RouteInterceptor
import route.RouteBuilder
import java.util.Locale

/**
 * 根据订阅策略拦截页面跳转：来源页与目标页与某条策略匹配时，改为打开订阅页。
 */
class JumpInterceptor : RouteInterceptor {
    override fun init() {
        // do nothing
    }

    /**
     * Each path calls exactly one of onContinue or onInterrupt on the callback; with a null
     * callback nothing is reported.
     */
    override fun intercept(builder: RouteBuilder?, callback: InterceptorCallback?) {
        if (AppConfigCache.appStorage.isVip(false)) {
            callback?.onContinue(builder)
            return
        }
        SubscribeStrategyCenter.getInstance().getStrategyInfo()?.let { info ->
            info.strategyConfig?.let { strategyConfig ->
                val currentPageArouter = builder?.getExtras()?.getString("current_page_arouter")
                val strategy =
                    findMatchingSubscribeData(currentPageArouter, builder?.getPath())
                if (strategy != null) {
                    Logger2.debug("JumpInterceptor", "strategy match success, strategy = $strategy")
                    //根据策略决定是否拦截跳转
                    callback?.onInterrupt(builder, Throwable("JumpInterceptor"))
                    RouterHelper.getInstance().build("/subscribe/page")
                        .withString("subscribe_page_group_type", (SubscribeStrategyCenter.getInstance().getStrategyInfo()?.strategyConfig?.groupType).toString())
                        .withObject("subscribe_page_config", strategy)
                        .navigate(builder?.getContext() as? Activity)
                    (builder?.getContext() as? Activity)?.overrideOpenTransition(
                        TaskCacheManager.enterAnim,
                        TaskCacheManager.exitAnim
                    )
                } else {
                    callback?.onContinue(builder)
                }
                // Returning here means the error log and the final onContinue below run only when
                // the info or its config is null.
                return
            }
        }
        Logger2.error("JumpInterceptor", "Subscribe Strategy init error!")
        callback?.onContinue(builder)
    }

    /**
     * Returns the first entry whose pageFrom and pageTo equal the given paths, ignoring case under
     * the root locale; entries missing pageFrom, pageTo or SKUs are skipped. For example,
     * /Home/Main to /edit/page matches an entry with pageFrom /home/main and pageTo /EDIT/PAGE.
     * Returns null when nothing matches or when the config is absent.
     */
    private fun findMatchingSubscribeData(actionFrom: String?, actionTo: String?): SubscribeData? {
        SubscribeStrategyCenter.getInstance().getStrategyInfo()?.let { info ->
            info.strategyConfig?.let {
                it.subscribeList?.forEach {
                    if (!it.pageFrom.isNullOrEmpty() && !it.pageTo.isNullOrEmpty() && !it.subscribeSkuList.isNullOrEmpty()) {
                        if (TextUtils.equals(
                                actionFrom?.lowercase(Locale.ROOT),
                                it.pageFrom.lowercase(Locale.ROOT)
                            )
                        ) {
                            if (TextUtils.equals(
                                    actionTo?.lowercase(Locale.ROOT),
                                    it.pageTo.lowercase(Locale.ROOT)
                                )
                            ) {
                                // This non-local return ends the whole search at the first match,
                                // so list order decides between duplicate entries.
                                return it
                            }
                        }
                    }
                }
            }
        }
        return null
    }
}
