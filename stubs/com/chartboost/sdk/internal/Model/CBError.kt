// Stand-in for a Chartboost SDK internal (relabelled `CBError`): the impression errors a session reports.
package com.chartboost.sdk.internal.Model

class CBError {
    enum class CBImpressionError { INVALID_RESPONSE }
}
