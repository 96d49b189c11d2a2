package com.calnonex.component.base.component.filter

import com.calnonex.component.base.EffectConfig

/**
 * Set-up of the filter component.
 */
interface IFilterConfig : EffectConfig
