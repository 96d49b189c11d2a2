package com.cydelor.base.bean

/** The A/B test group the server puts this install in. */
data class AbTestData(val abTest: String?, val abTestName: String?)
