package com.cydelor.ai.swapface

import androidx.annotation.Keep

/**
 * Pairs a URL with a template id, and templateId can be reassigned after construction.
 */
@Keep
data class SwapFaceUrl(
    val url: String,
    var templateId: String
)
