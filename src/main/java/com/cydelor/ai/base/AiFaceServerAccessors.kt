package com.cydelor.ai.base

import kotlinx.coroutines.CoroutineScope

// The server's scope, callback and request codes under the accessor names the AI photo server uses.
fun AiFaceServer.getScope(): CoroutineScope = scope

fun AiFaceServer.getCallback(): Any? = mCallback

val AiFaceServer.listener: Any?
    get() = mCallback

/** The platform code sent with every request. */
fun AiFaceServer.getRequestCode(): Int = id

/** The API version sent with every request. */
fun AiFaceServer.getRequestPrefix(): String = FaceFusionVersion
