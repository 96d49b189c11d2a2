/*
 * OneDayEcpm response: the generic IaaResponse typed with One_Day_Ecpm_Data payload.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
class OneDayEcpm : IaaResponse<One_Day_Ecpm_Data>()
