package com.cydelor.ai.base

// The task's settings and state under the getter and setter names the face key (v1) task uses.
fun BaseTask.setParams(params: HashMap<String, String>) {
    this.params = params
}

fun BaseTask.getParams(): HashMap<String, String> = params

fun BaseTask.getAttempts(): Int = retryCount

fun BaseTask.setAttempts(attempts: Int) {
    retryCount = attempts
}

fun BaseTask.getJobId(): String? = jobId

fun BaseTask.getToken(): String? = token

fun BaseTask.getProgress(): Float = currentProgress

fun BaseTask.getStage(): Int = status

fun BaseTask.setStage(stage: Int) {
    status = stage
}

fun BaseTask.setCanceled(canceled: Boolean) {
    isInterrupted = canceled
}

/** Set once the cloud has taken the face key job (it is then polled by its id). */
fun BaseTask.setReady(ready: Boolean) {
    async = ready
}

// The request's pictures and limits under the names the face key (v1) task reads them by.
val AiFaceRequestParam.imagesPath: List<String>?
    get() = imagePaths

val AiFaceRequestParam.targetWidth: Int
    get() = width

val AiFaceRequestParam.targetHeight: Int
    get() = height

val AiFaceRequestParam.targetSize: Long
    get() = maxFileSize

fun BaseTask.setTaskListener(listener: listener.TaskListener?) {
    taskListener = listener
}
