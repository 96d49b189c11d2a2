package com.calnonex.component.base.component.static_edit

/**
 * The actions a template layer may carry. type is the value of the action's "type" in the
 * template json (the lower-case name, e.g. "filter_built_in").
 */
enum class ActionType {
    FILTER, FILTER_BUILT_IN, BLUR, BOKEH, SEGMENT, AI_AND_SEGMENT, MULTIEXP, SPLITCOLORS, OUTLINE, BG,
    CLOUDALGO, FACE_CARTOON_PIC, FACE_SWAP, AGE_CHANGE, GENDER_CHANGE, CARTOON_3D, GAN_STYLE, STYLE_TRANSFORM,
    TENCENT_FACE_DRIVEN, TENCENT_FACE_FUSION, AIVIDEO_LTX, SUPER_RESOLUTION, LIVE_PORTRAIT, VIDEO_SEGMENT,
    TEC_CARTOON_SMOOTH, TEC_CARTOON_3D, FACE_EFFECT, HAIR_EFFECT, POSE_EFFECT, WHOLE_CARTOON, SKY_FILTER,
    SEGMENT_SKY, SEGMENT_FACE, SEGMENT_CLOTHES, ROI_SEGMENT, ROI_SEGMENT_FACE, BIG_HEAD;

    val type: String get() = name.lowercase()

    val value: String get() = type

    /**
     * Actions that change the layer's bitmap directly and keep no edit parameters.
     */
    fun isNotParamAction(): Boolean = isNotParamAction

    @get:JvmName("getNotParamAction")
    val isNotParamAction: Boolean get() = this != FILTER && this != FILTER_BUILT_IN && this != BLUR &&
        this != BOKEH && this != SEGMENT && this != MULTIEXP && this != SPLITCOLORS && this != OUTLINE && this != BG

    companion object {
        @JvmStatic
        fun of(type: String?): ActionType? = values().firstOrNull { it.type == type }
    }
}
