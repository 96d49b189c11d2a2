package com.calnonex.component.base.edit.processor

/** An edit step that works on a layer outside the component; it lets go of its work when done. */
interface IEditProcessor {
    fun onDestroy()
}
