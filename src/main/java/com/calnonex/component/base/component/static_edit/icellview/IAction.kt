package com.calnonex.component.base.component.static_edit.icellview

import com.calnonex.component.base.component.static_edit.ActionType

/**
 * An action of a template layer, as the template json gives it: its type and the parameters its
 * effect needs.
 */
interface IAction {
    var type: String?
    var path: String?
    var intensity: Float?
    var bokehType: Int?
    var needFace: Boolean?
    var modId: String?
    var projectId: String?
    var templateId: String?
    var style: String?
    var effectsType: String?
    var cloudalgoParams: String?
    var cloudalgoPath: String?
    /** The action's own parameters (a JSON object's text), e.g. of a cloud combination. */
    var params: String?
    /** The width:height the action's result is cut to, and the one of its video ("9:16"). */
    var ratio: String?
    var videoRatio: String?

    fun getActionType(): ActionType? = ActionType.of(type)
}
