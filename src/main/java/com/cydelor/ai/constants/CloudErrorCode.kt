package com.cydelor.ai.constants

/**
 * Match responses on code, never on the ordinal. TIMEOUT_RETRY is negative.
 */
enum class CloudErrorCode(val code: Int) {
    /**
     * 图片无人脸检出
     */
    NO_FACE_DETECTED(102),

    /**
     * 图片人脸角度不符合要求
     */
    FACE_ANGLE_ERROR(107),

    /**
     * 构造结果为-1，请重试
     */
    TIMEOUT_RETRY(-1),

    /**
     * Errors of a template's automatic actions, found on the device before or after a cloud call.
     */
    FACE_DETECT_FAIL(-2),
    PARAMETER_ERROR(-3),
    AI_FACE_SDK_ERROR(-4),
    INSUFFICIENT_DISK_MEMORY(-5),
    INPUT_BITMAP_IS_NULL(-6),
    CONTEXT_IS_NULL(-7),
    SERVER_IS_ERROR(-8)
}
