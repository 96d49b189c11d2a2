/*
 * Five playback states, matched by name in parsePlayState, with NONE as the fallback.
 */
package com.cydelor.edit

enum class PlayState {
    PAUSE,
    RESUME,
    START,
    NONE,
    RESTART,
}
