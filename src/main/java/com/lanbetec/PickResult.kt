/*
 * Declares an open class that carries one untyped info value and that subclasses may extend.
 */
package com.lanbetec

open class PickResult(val info: Any)
