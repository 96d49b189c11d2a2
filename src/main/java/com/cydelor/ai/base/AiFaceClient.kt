package com.cydelor.ai.base

import android.content.Context
import listener.TaskListener

/**
 * A client whose subclass decides the kind of task it creates; it shares the API, downloader and
 * task map of [BaseAiClient] and hands its listeners to every task.
 */
abstract class AiFaceClient(context: Context, host: String) : BaseAiClient(context, host) {
    private val listeners = ArrayList<TaskListener>()

    fun getListeners(): MutableList<TaskListener> = listeners

    abstract override fun createTask(aiFaceInitParam: AiFaceInitParam): BaseTask
}
