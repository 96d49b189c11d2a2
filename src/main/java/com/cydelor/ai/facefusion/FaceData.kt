package com.cydelor.ai.facefusion

/** One face of a face swap request: the uploaded image, the template face it replaces. */
data class FaceData(val imageUrl: String, val faceId: String, val faceUrl: String)
