package com.cydelor.ai.inpaint

/** One mask of an inpaint answer: where to download it and what it covers. */
data class MaskUrl(val url: String, val label: String? = null)
