/*
 * Reads an Android system property by calling the hidden android.os.SystemProperties.get(String)
 * through reflection, looking the method up only once, when the object is first used.
 */
package com.cydelor.network.shine.utils

import android.annotation.SuppressLint
import java.lang.reflect.Method

@SuppressLint("PrivateApi")
object PoProperties {
    private val getMethod: Method = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
    fun get(key: String) = getMethod.invoke(null, key) as String
}
