package com.cydelor.edit.cloudmusic

import com.cydelor.common.utils.Logger2

/**
 * Music play state.
 *
 */
object MusicPlayState {
    private var selectedMusic: String? = null
    /**
     * Check if music is playing.
     *
     */
    @Volatile
    private var playing: Boolean = false

    /**
     * Writes go through setPlaying, so every change is logged.
     */
    fun isPlaying(): Boolean = playing


    /**
     * Clear all the states.
     */
    fun reset() {
        setSelectedMusic(null)
        setPlaying(false)
    }

    fun getSelectedMusic(): String? {
        return selectedMusic
    }

    /**
     * Check if the specified id is selected.
     *
     */
    fun isSelected(id: String?): Boolean {
        // A null selection matches nothing, not even a null id.
        return (selectedMusic != null && selectedMusic == id)
    }

    /**
     * Set playing state of player.
     */
    fun setPlaying(playing: Boolean) {
        // The before and after logs show both fields through toString.
        Logger2.log("MusicPlayState", "Playing State before: $this")
        this.playing = playing
        Logger2.log("MusicPlayState", "Playing State after: $this")
    }

    /**
     * Set selected music.
     *
     */
    fun setSelectedMusic(id: String?) {
        Logger2.log("MusicPlayState", "Selected music before: $this")
        selectedMusic = id
        Logger2.log("MusicPlayState", "Selected music after: $this")
    }

    override fun toString(): String {
        return "Selected:$selectedMusic, Playing:$playing"
    }
}
