package com.cydelor.base.executors.threadpool.task

import com.cydelor.base.executors.threadpool.ThreadTask

/** A [ThreadTask] that TaskExecutor and ThreadPool run, cancellable by its tag. */
abstract class BaseTask<T>(tag: String) : ThreadTask<T>(tag)
