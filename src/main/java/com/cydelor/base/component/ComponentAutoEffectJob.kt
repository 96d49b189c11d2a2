package com.cydelor.base.component

/**
 * The automatic effect job of a template (the component engine's actions on the picked photos).
 * Holds the task it runs; the task stays pending until its result screen has been opened.
 */
object ComponentAutoEffectJob {
    @Volatile
    private var taskInfo: TaskInfo? = null

    @Volatile
    private var taskPending = false

    /** The task set last, or null when there is none. */
    @JvmStatic
    fun getTaskInfo(): TaskInfo? = taskInfo

    @JvmStatic
    fun setTaskInfo(info: TaskInfo?) {
        taskInfo = info
        taskPending = info != null
    }

    /**
     * Whether the template in [component] is run by the automatic effect job: a task is set and
     * the template has layers with actions that the job applies.
     */
    @JvmStatic
    fun hasAutoEffectJob(component: com.calnonex.component.base.component.static_edit.IMelleZaComponent): Boolean =
        taskInfo != null && component.getLayers().any { !it.actions.isNullOrEmpty() }

    @JvmStatic
    fun setTaskPending(pending: Boolean) {
        taskPending = pending
    }
}
