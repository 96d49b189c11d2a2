package ads

import com.cydelor.plutussdk.common.AdType
import com.cydelor.plutussdk.manager.AdSpManager

/** Rewarded formats: their close tells whether the user earned the reward. */
fun isRewardAdType(adType: AdType) = adType == AdType.RW || adType == AdType.RWIS

/** The stored key of the last time an ad of this format (AdType.value) was shown anywhere. */
fun lastShowTimeKey(adType: String): String =
    AdSpManager.getGlobalLastShowKey(AdType.values().firstOrNull { it.value == adType } ?: AdType.NONE)
