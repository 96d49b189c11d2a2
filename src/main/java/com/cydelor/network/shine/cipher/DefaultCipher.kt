/*
 * Identity ICipher: encrypt and decrypt both return their input, so any round trip yields the
 * original string, and getParamName always answers params.
 */
package com.cydelor.network.shine.cipher

/**
 * 默认实现, 不做加解密, 原样返回数据
 */
class DefaultCipher : AbstractCipher() {

    override fun encrypt(original: String): String {
        return original
    }

    override fun decrypt(original: String): String {
        return original
    }

    override fun getParamName(): String {
        return "params"
    }
}
