package com.lanrovo.trafficsource.net

/** The envelope of the servers' JSON answers: a code (200 is success), a message and the data. */
class NetWorkResult<T> {
    var code: Int = 0
    var msg: String? = null
    var data: T? = null

    override fun toString(): String = "NetWorkResult(code=$code, msg=$msg, data=$data)"
}
