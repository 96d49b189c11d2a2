package aistatus

/** The face key job's states under the names the face key (v1) task compares them by; they are the cloud's job states. */
object AiPhotoStatus {
    val SUCCESS = kb.AiPhotoStatus.success
    val FAILED = kb.AiPhotoStatus.failure
    val CLOSED = kb.AiPhotoStatus.close
    val TIMEOUT = kb.AiPhotoStatus.overtime
}
