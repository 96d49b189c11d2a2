package com.calnonex.component.base.component.static_edit

/**
 * A saved edit of a template (my story): the folder it lives in and whether its resources are
 * encrypted.
 */
interface IStoryConfig {
    var rootPath: String
    var isDecryt: Boolean
}
