package com.cydelor.ai.downloader

import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref

/** Raises [triggered] when the download time is up and stops its timer. */
class TimeoutTask(private val triggered: Ref.BooleanRef, private val timer: Timer) : TimerTask() {
    override fun run() {
        triggered.element = true
        timer.cancel()
    }
}
