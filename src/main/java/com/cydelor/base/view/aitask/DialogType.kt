package com.cydelor.base.view.aitask

/** Retain: leaving a running template task (give up, or wait on the home screen). Running: a task runs in the background. */
enum class DialogType {
    Retain,
    Running
}
