/*
 * Maps numeric error codes from a remote face service to named constants, such as 1002 for a full
 * task queue and 1100 for retry.
 */
package com.cydelor.ai.constants

enum class TencentErrorCode(val code: Int) {
    /**
     * 任务队列已经达限制, 请稍后重试
     */
    ENQUEUE_LIMIT(1002),

    /**
     * 图片无人脸检出
     */
    NO_FACE_DETECTED(1011),

    /**
     * 图片不符合规范
     */
    FACE_AREA_INVALID(1017),

    /**
     * 请重试
     */
    TIMEOUT_RETRY(1100),

    FEATURE_POINT_THRESHOLD_ERROR(1032),

    FEATURE_POINT_OUTSIDE_ERROR(1033)
}
