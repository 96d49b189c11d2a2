package com.cydelor.slideplayer.module.music

import com.calnonex.component.base.component.music.IMusicConfig

/**
 * The background music of a template: its file and the engine layer that plays it.
 */
class MusicConfig : IMusicConfig {
    override var filePath: String? = null
    override var filename: String? = null
    private var layerId: Int = -1

    override fun setLayerId(layerId: Int) {
        this.layerId = layerId
    }

    override fun getLayerId(): Int = layerId
}
