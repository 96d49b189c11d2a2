/*
 * One_Day_Ipu response: the generic IaaResponse typed with One_Day_Ipu_Data payload.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
class One_Day_Ipu : IaaResponse<One_Day_Ipu_Data>()
