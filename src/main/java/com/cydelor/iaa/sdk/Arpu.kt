/*
 * Arpu response: the generic IaaResponse typed with the Arpu_Data payload.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
class Arpu : IaaResponse<Arpu_Data>()
