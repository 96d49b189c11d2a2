package com.melnetor.gallery.version2

/**
 * Only zero counts as empty. Negative values are not empty.
 */
fun Int.isEmpty(): Boolean {
    return this == 0
}
