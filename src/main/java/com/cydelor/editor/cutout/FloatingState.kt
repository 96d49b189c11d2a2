/*
 * Download status of a floating item, parcelled by constant name.
 */
package com.cydelor.editor.cutout

enum class FloatingState {
    SUCCESS,
    FAILED,
    DOWNLOADING
}
