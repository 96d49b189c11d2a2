package com.cydelor.base.manager

object AppState {

    var selectedIndex = 0

    var lastIndex = 0

    var premium = false

    var enabled = true

    var templateReady = false

    var localPath: String? = null

    private var pendingReset = false

    var networkAvailable = false

    /** How many times the home page has come to front (the open ad skips one when it shows there). */
    var homeActivityStartNum = 0

    var pendingSync = false

    /**
     * Clears only the selection and the pending flag; other fields keep their values.
     */
    /** Whether the app went to the background, and the page it left from. */
    var inBackground = false
        private set
    var lastPage: String? = null
        private set

    fun setPaused(paused: Boolean) {
        inBackground = paused
    }

    fun setLastPage(page: String) {
        lastPage = page
    }

    fun reset() {
        selectedIndex = 0
        pendingReset = false
    }
}
