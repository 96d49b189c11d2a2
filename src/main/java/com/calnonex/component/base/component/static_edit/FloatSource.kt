package com.calnonex.component.base.component.static_edit

/**
 * A floating resource put over a template layer: where it lives (root folder, group, id, source
 * kind) and its two images, the one drawn below the subject and the one drawn above it.
 */
class FloatSource(
    var rootPath: String,
    var url: String,
    var group: String,
    var id: String,
    var sourceType: SourceType,
    var belowPath: String,
    var abovePath: String
)
