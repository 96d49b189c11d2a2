/*
 * Plain holder of one layer action's settings. Every field is nullable and starts null, so a key
 * absent from the json leaves its field null.
 */
package com.calnonex.component.melleza.bean

import com.calnonex.component.base.component.static_edit.icellview.IAction

/**
 * An action of a template layer, as layout.json gives it (see IAction).
 */
class Action : IAction {
    override var type: String? = null
    override var path: String? = null
    /**
     * Stays null when the json gives no intensity; it is a boxed Float, not 0.
     */
    override var intensity: Float? = null
    override var bokehType: Int? = null
    override var needFace: Boolean? = null
    override var modId: String? = null
    override var projectId: String? = null
    override var templateId: String? = null
    override var style: String? = null
    override var effectsType: String? = null
    override var cloudalgoParams: String? = null
    override var cloudalgoPath: String? = null
    override var params: String? = null
    override var ratio: String? = null
    override var videoRatio: String? = null
}
