package com.cydelor.ai.facedriven

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** An answer of the face driving service: code 200 is success, data the answer's content. */
@Keep
class FaceDrivenResponse<T>(
    @SerializedName("c") val code: Int = 0,
    @SerializedName("d") val data: T? = null,
    @SerializedName("m") val message: String? = null,
) {
    @get:JvmName("successful")
    val isSuccess: Boolean get() = code == 200

    /** No content: no data, or an empty list. */
    @get:JvmName("empty")
    val isEmpty: Boolean get() = data == null || (data is Collection<*> && data.isEmpty())

    fun isSuccess(): Boolean = isSuccess

    fun isError(): Boolean = isEmpty

    override fun toString(): String = "FaceDrivenResponse(code=$code, data=$data, message=$message)"
}

/** A job: sent as its id, answered with the id and the length (s) of the video it makes. */
@Keep
data class JobRequest(val jobId: String? = null, val duration: Int = 0)

@Keep
data class FaceDrivenInput(val index: Int, val url: String)

/** A new job on the template, with its input images (by index) and priority (1 for the user's own photo). */
@Keep
data class FaceDrivenTaskRequest(val templateId: String, val priority: Int) {
    val inputs: MutableList<FaceDrivenInput> = ArrayList()
}
