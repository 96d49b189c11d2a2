/*
 * Pairs an int sign with an optional extra value.
 */
package com.cydelor.base.view

data class PopType(val sign: Int = 0, val extra: Any? = null)
