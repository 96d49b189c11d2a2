package com.cydelor.ai.photo

import com.cydelor.ai.base.BaseModel.UploadImageResponse

// The answers' code, data and message under the field names the AI photo model (v1) task reads them by.
val UploadImageResponse.code: Int
    get() = c

val UploadImageResponse.urls: List<String>
    get() = d

val UploadImageResponse.msg: String?
    get() = m

val CreateModelResult.code: Int
    get() = c

val CreateModelResult.data: CreateModelResultData?
    get() = d

val CreateModelResult.msg: String?
    get() = m

val CreateModelResultList.code: Int
    get() = c

val CreateModelResultList.msg: String?
    get() = m
