package com.cydelor.ai.photo

/** The face key job's result: each checked picture and the face image made from them. */
data class AiPhotoCheckResult(val aiPhotoCheckBeanList: List<AiPhotoCheckBean>, val roopImageUrl: String)
