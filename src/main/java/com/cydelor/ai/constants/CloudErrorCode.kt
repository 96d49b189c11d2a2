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
    TIMEOUT_RETRY(-1)
}
