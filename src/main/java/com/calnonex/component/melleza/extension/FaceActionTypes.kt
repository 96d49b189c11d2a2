package com.calnonex.component.melleza.extension

import com.calnonex.component.base.component.static_edit.ActionType

private val FACE_ACTION_TYPES = setOf(
    ActionType.FACE_CARTOON_PIC, ActionType.FACE_SWAP, ActionType.AGE_CHANGE, ActionType.GENDER_CHANGE,
    ActionType.CARTOON_3D, ActionType.TEC_CARTOON_SMOOTH, ActionType.TEC_CARTOON_3D, ActionType.FACE_EFFECT,
    ActionType.HAIR_EFFECT, ActionType.BIG_HEAD, ActionType.TENCENT_FACE_FUSION, ActionType.TENCENT_FACE_DRIVEN,
    ActionType.LIVE_PORTRAIT, ActionType.SEGMENT_FACE, ActionType.ROI_SEGMENT_FACE
)

/**
 * Whether an action of this type (its "type" in the template) works on a face, so the layer's
 * picture must have one.
 */
fun isFaceActionType(type: String): Boolean = ActionType.of(type) in FACE_ACTION_TYPES

@JvmName("isFaceActionTypeOf")
fun String.isFaceActionType(): Boolean = isFaceActionType(this)
