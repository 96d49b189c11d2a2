/*
 * Ipu response: the generic IaaResponse typed with the Ipu_Data payload.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
class Ipu : IaaResponse<Ipu_Data>()
