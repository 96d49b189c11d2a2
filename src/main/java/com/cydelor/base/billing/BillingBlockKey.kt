package com.cydelor.base.billing

/** The billing blocks: each screen family buys and restores through its block's products. */
object BillingBlockKey {
    /** The subscription pages and the subscribe-or-unlock dialog. */
    const val KEY_SUBSCRIBE = "subscribe"
}
