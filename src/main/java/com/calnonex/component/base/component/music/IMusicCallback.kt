/*
 * Callback that receives the result path of a clip, which may be null.
 */
package com.calnonex.component.base.component.music

interface IMusicCallback {
    fun onClipFinish(path: String?)
}
