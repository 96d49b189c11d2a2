/*
 * Five edit error codes, each built with a message text. msg has no val, so an instance keeps no
 * message property to read back.
 */
package com.calnonex.component.base.component.static_edit

/**
 * 监听编辑携带的错误code设置
 */
enum class MelleZaError(msg: String) {
    TASK_UID_ERROR("TASK UID  is Error!"),
    LAYER_ID_ERROR("Layer ID is Error!"),
    CELL_TYPE_ERROR("Action not suitable for this type cell view"),
    SOURCE_BMP_NULL("Action source bitmap is null"),
    RESULT_BMP_NULL("Action result is null")
}
