package com.cydelor.plutussdk.loader

/**
 * How a unit of a slot is requested: from a bid (its price comes with the answer) or from the
 * waterfall (its price is the configured ecpm).
 */
object AdLoader {
    enum class Type(val value: String) {
        None(""),
        Bidding("bidding"),
        Waterfall("waterfall");
    }
}
