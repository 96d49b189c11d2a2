package com.cydelor.iaa.sdk

import androidx.annotation.Keep

/** The auto IAA configuration: its rules. */
@Keep
data class AutoIAA(val conditions: List<Condition>?)
