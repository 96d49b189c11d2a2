package com.calnonex.component.melleza.bean

/**
 * What a style-transfer result adds to a layer's edit state when it is an "AI and segment"
 * combination: the saved source and mask and the action's parameters.
 */
class StResultParam {
    var combinationParams: String = ""
    var isCombinationSegment: Boolean = false
    var combinationSourcePath: String = ""
    var combinationMaskPath: String = ""
}
