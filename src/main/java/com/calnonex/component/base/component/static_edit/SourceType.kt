/*
 * Tells where an edit source comes from: ASSEST, LOCAL or REMOTE.
 */
package com.calnonex.component.base.component.static_edit

enum class SourceType {
    ASSEST,
    LOCAL,
    REMOTE
}
