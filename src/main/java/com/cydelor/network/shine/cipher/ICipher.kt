package com.cydelor.network.shine.cipher

/**
 * 数据加解密
 */
interface ICipher {

    /**
     * 数据加密
     *
     * @param original 原始数据
     */
    fun encrypt(original: String): String

    /**
     * 数据解密
     *
     * @param original 原始数据
     */
    fun decrypt(original: String): String

    /**
     * 获取参数名(在有些应用中需要对参数名进行衍射，用一个常量名来代替，比如常用的"params")
     */
    fun getParamName(): String
}
