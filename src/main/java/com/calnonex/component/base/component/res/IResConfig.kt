package com.calnonex.component.base.component.res

/**
 * Extra set-up handed to the resource component's init: whether lists and urls come through the
 * CDN, and whether names are translated.
 */
interface IResConfig {
    val ifCdn: Boolean
    val ifTran: Boolean
}
