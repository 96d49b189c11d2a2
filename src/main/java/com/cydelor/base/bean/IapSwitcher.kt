package com.cydelor.base.bean

import androidx.annotation.IntDef

/**
 * The subscription offer the server switches on ("IAP_switch"): 0 the plain plans, 2 the yearly
 * plan with a free trial, 3 the weekly plan with a free trial.
 */
@IntDef(0, 1, 2, 3)
@Retention(AnnotationRetention.SOURCE)
annotation class IapSwitcher
