package com.cydelor.base.bean

/** A server-side photo stitching task: its id, status ("success", "fail", ...) and result url. */
data class StitchingData(val taskId: String?, val taskStatus: String?, val responseUrl: String?)
