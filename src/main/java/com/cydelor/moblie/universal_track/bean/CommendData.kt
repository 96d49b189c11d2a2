/*
 * Keeps a command name and a Bundle in private fields, both starting null. They are exposed
 * read-only through exeCommend and commendData and changed only through the two setters.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle

/** A command for one tracker channel ("fetch_attribution", "add_user_property") with its data. */
class CommendData {
    private var command: String? = null
    private var data: Bundle? = null

    val exeCommend: String?
        get() = command

    val commendData: Bundle?
        get() = data

    fun setExeCommend(command: String?) {
        this.command = command
    }

    fun setCommendData(data: Bundle?) {
        this.data = data
    }

    override fun toString(): String = "CommendData(exeCommend=$command, commendData=$data)"
}
