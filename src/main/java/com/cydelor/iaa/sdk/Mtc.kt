/*
 * Mtc response: the generic IaaResponse typed with the Mtc_Data payload.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
class Mtc : IaaResponse<Mtc_Data>()
