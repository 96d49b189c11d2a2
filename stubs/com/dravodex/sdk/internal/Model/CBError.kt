// Stand-in for a Chartboost SDK internal (relabelled `CBError`): the impression errors a session reports.
package com.dravodex.sdk.internal.Model

class CBError {
    enum class CBImpressionError { INVALID_RESPONSE }
}
