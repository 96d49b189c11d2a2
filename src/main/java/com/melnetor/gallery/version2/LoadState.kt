package com.melnetor.gallery.version2

/** Progress of a list that loads in windows; the order matters (IDLE < LOADING < COMPLETE < END). */
enum class LoadState {
    IDLE, LOADING, COMPLETE, END
}
