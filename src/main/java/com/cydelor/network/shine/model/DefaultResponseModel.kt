/*
 * Response envelope whose isSuccessful holds only when c equals 200.
 */
package com.cydelor.network.shine.model

data class DefaultResponseModel<T>(
    var c: Int?,
    var m: String?,
    val d: T
) : IResponseModel {
    override fun isSuccessful(): Boolean {
        return c != null && c == 200
    }
}
