package com.cydelor.network.shine.model

/**
 * 返回值的包裹类,例如:
 *
 * ResultBean {
 *     int errcode = 0;
 *     String errmsg = "";
 *     user { ... }
 * }
 */
interface IResponseModel {
    /**
     * 判断是否成功
     */
    fun isSuccessful(): Boolean
}
