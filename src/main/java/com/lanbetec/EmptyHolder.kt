/*
 * Declares an empty class with no members or behaviour.
 */
package com.lanbetec

class EmptyHolder
