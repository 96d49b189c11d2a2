package com.cydelor.base.bean

/**
 * The {c, m, d} answer of the app server: code 200 is success.
 */
abstract class Response {
    abstract var code: Int
    abstract var message: String?
}
