/*
 * Wraps a nullable list of LanguageBean entries in property lg.
 */
package com.cydelor.base.bean

data class LanguageConfig @JvmOverloads constructor(
        val lg: List<LanguageBean>?
)
