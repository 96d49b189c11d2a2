/*
 * Maps a string to the PlayState with exactly that name, so "PAUSE" gives PAUSE, while "pause",
 * null or an unknown string give NONE.
 */
package com.cydelor.edit

fun parsePlayState(str: String?): PlayState {
    if(str == null) {
        return PlayState.NONE
    }

    for (value in PlayState.values()) {
        if (value.toString() == str) {
            return value
        }
    }
    return PlayState.NONE
}
