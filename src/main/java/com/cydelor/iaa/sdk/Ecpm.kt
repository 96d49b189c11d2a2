/*
 * Ecpm response: the generic IaaResponse typed with the ecpm_Data payload.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
class Ecpm : IaaResponse<ecpm_Data>()
