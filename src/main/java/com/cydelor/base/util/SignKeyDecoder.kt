package com.cydelor.base.util

/**
 * Decoder of the app's hidden sign key. The hidden strings stay undecoded in this build: decode
 * hands back its input unchanged.
 */
class SignKeyDecoder {
    fun decode(encoded: String): String = encoded
}
