/*
 * Decides, per template resId, whether a non-VIP template should be locked. It fetches bid prices
 * for placements "5" and "14" and checks whether "5" bids highest. applyGlobalBidding fetches only
 * the first time a resId is seen and stores FREE, FORBIDDEN or NO_CONFIG in resultByResId. Later
 * calls and isFreeAllowed read that stored state through isStateBlocked. REWARD_COUNT is shared by
 * all templates of one recorder and forces one unlocked result once it reaches REWARD_THRESHOLD.
 * applyGlobalBidding returns false for VIP users and for the template matching
 * VipManager.getAdTemplate().
 */
package app.ads

import ads.AdManager
import com.cydelor.base.AppConfigCache
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.manager.VipManager
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.scene.AdPrice

/**
 * 广告GlobalBidding记录器
 */
class GlobalBiddingRecorder() {
    //奖励次数
    private var REWARD_COUNT: Int = 0

    /**
     * Cached result per resId. An entry is written only when none exists and is never removed, so
     * each resId triggers at most one price fetch per recorder.
     */
    private val resultByResId: HashMap<Int, Int> = HashMap(8, 1.0f)
    /**
     * Read once, when the recorder is constructed.
     */
    private val REWARD_THRESHOLD = AppConfigCache.getRewardThreshold()

    init {
        Logger2.i("GlobalBiddingResult", "新建广告全局竞价数据记录 - Recorder $this")
    }

    private val FREE = 1
    private val FORBIDDEN = 2
    private val NO_CONFIG = 3

    private fun fetchGlobalBiddingPrices(ids: List<String>) = AdManager.getBidPrices(ids)

    /**
     * Returns true when the highest-priced entry has sceneId "5" and counts consecutive hits; a
     * miss resets the count. With threshold 2, hits return true and true. The third call then
     * finds REWARD_COUNT == 2, resets it to 0 and returns false without looking at the prices.
     */
    private fun updateRewardCount(adPrices: List<AdPrice>): Boolean {
        if (REWARD_COUNT == REWARD_THRESHOLD) {
            REWARD_COUNT = 0
            Logger2.i("GlobalBiddingResult", "Recorder $this - REWARD_COUNT has Reach The THRESHOLD , Set to 0")
            return false
        }
        //占位广告id，通过比较占位广告id决定模版是否锁定
        var highestPriceID = ""
        //最高价格
        var highestPrice: Double = 0.0
        //找到全局竞价中价格最高的广告
        for (adPrice in adPrices) {
            // The comparison is strict and starts from 0.0, so on a tie the earlier entry wins. If
            // no price is above zero, highestPriceID stays empty and the call counts as a miss.
            // For example, [("14", 0.8), ("5", 1.2)] selects "5".
            if (adPrice.price() > highestPrice) {
                highestPriceID = adPrice.sceneId()
                highestPrice = adPrice.price()
            }
        }
        return if ("5" == highestPriceID) {
            //计数加1
            REWARD_COUNT += 1
            Logger2.i("GlobalBiddingResult", "Recorder $this - REWARD_COUNT Now is Set to $REWARD_COUNT")
            //激励广告出价是全局中最高价 - 命中
            true
        } else {
            //计数恢复为0
            Logger2.i("GlobalBiddingResult", "Recorder $this - 非激励广告价格高 REWARD_COUNT Now is Set to 0")
            REWARD_COUNT = 0
            //激励广告价格不是最高价 - 未命中
            false
        }
    }

    /**
     * FORBIDDEN always blocks and FREE never does. NO_CONFIG blocks only a non-free template for a
     * non-VIP user when that template is not the current ad template, which is the same rule
     * applyGlobalBidding applies when no prices come back.
     */
    private fun isStateBlocked(stat: Int, it: TemplateItem) =
        when (stat) {
            FORBIDDEN -> true
            NO_CONFIG -> {
                if (!it.isFree) {
                    if (!VipManager.isVip(false)) {
                        val adTemplate = VipManager.getAdTemplate()
                        adTemplate == null || adTemplate.id != it.id
                    } else false
                } else false
            }

            else -> false
        }

    /**
     * A stored result is judged by isStateBlocked; with no stored result, the template's own
     * isFree flag decides.
     */
    fun isFreeAllowed(template: TemplateItem): Boolean {
        return resultByResId[template.resId]?.let {
            val stateBlocked = isStateBlocked(it, template)
            !stateBlocked
        } ?: template.isFree
    }

    //使用全局竞价数据修改模板的免费状态 - 决定模板是否马上禁用
    fun applyGlobalBidding(template: TemplateItem): Boolean {
        //处理非Vip相关的
        if (!VipManager.isVip(false)) {
            val adTemplate = VipManager.getAdTemplate()
            if (adTemplate == null || adTemplate.id != template.id) {
                // A stored result is reused here, with no new fetch and no change to REWARD_COUNT.
                resultByResId[template.resId]?.let {
                    //全局竞价对该模板有影响
                    Logger2.i("GlobalBiddingResult", "Recorder $this - template with resId${template.resId} is modified by globalBidding, Now use globalBidding result")
                    val stat = resultByResId[template.resId]!!
                    return isStateBlocked(stat, template) && !VipManager.isVip(false) &&
                            VipManager.getAdTemplate()?.id != template.id
                } ?: run {
                    //全局竞价对该模板没有影响 , 开始全局竞价
                    Logger2.i("GlobalBiddingResult", "Recorder $this - 全局竞价 开始")
                    // Both placements are queried in one call so that updateRewardCount can
                    // compare their prices.
                    val place = arrayListOf("5", "14")
                    val globalBiddingResult = fetchGlobalBiddingPrices(place)
                    Logger2.i("GlobalBiddingResult", "Recorder $this - 全局竞价 结果")
                    globalBiddingResult?.forEach {
                        Logger2.i(
                            "GlobalBiddingResult", "Recorder $this - template with resId${template.resId} " +
                                    "全局竞价 ${it.adSource()} placeID ${it.placeId()} 价格 ${it.price()}"
                        )
                    }
                    // A null or empty list records NO_CONFIG, so this call and every later lookup
                    // for the resId fall back to the template's isFree flag and VIP state.
                    if (globalBiddingResult != null && globalBiddingResult.isNotEmpty()) {
                        //更新激励广告奖励次数
                        if (updateRewardCount(globalBiddingResult)) {
                            //写入记录
                            resultByResId[template.resId] = FORBIDDEN
                            Logger2.i("GlobalBiddingResult", "Recorder $this - template with resId${template.resId} use globalBidding logic to set Vip ")
                            //激励广告出价是全局最高 - 命中
                            return true
                        } else {
                            //写入记录
                            resultByResId[template.resId] = FREE
                            Logger2.i("GlobalBiddingResult", "Recorder $this - template with resId${template.resId} use globalBidding logic to set Free ")
                            //激励广告出价不是全局最 - 未命中
                            return false
                        }
                    }else{
                        //没有拿到固定格式的数据
                        Logger2.i("GlobalBiddingResult", "Recorder $this - GlobalBiddingResult is Null use server logic")
                        resultByResId[template.resId] = NO_CONFIG
                        return if (!template.isFree) {
                            !VipManager.isVip(false) && !(VipManager.getAdTemplate()
                                ?.let { it.id == template.id } ?: false)
                        } else
                            false
                    }
                }
            }else{
                //与广告模板相同
                return false
            }
        } else {
            //是vip
            return false
        }
    }
}
