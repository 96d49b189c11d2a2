/*
 * Holds three nullable strings t, st and c; two instances are equal only when they share a runtime
 * class and all three fields match.
 */
package com.cydelor.base.bean

data class LanguageBean@JvmOverloads constructor(


        val t: String?,
        val st: String?,
        val c: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LanguageBean

        if (t != other.t) return false
        if (st != other.st) return false
        if (c != other.c) return false

        return true
    }
}
