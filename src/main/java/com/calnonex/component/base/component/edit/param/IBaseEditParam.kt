package com.calnonex.component.base.component.edit.param

/**
 * The saved edit state of a layer.
 */
interface IBaseEditParam {
    var videoSegmentP2_1Path: String
}
