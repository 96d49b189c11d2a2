/*
 * AutoIAAV2Configuration response: the generic IaaResponse typed with an AutoIAA payload.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
class AutoIAAV2Configuration : IaaResponse<AutoIAA>(){
}
