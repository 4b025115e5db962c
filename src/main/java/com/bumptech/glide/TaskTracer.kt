/*
 * Formats a worker's per-task FINE log lines and rounds nanosecond durations to whole µs, ms or s.
 */
package com.bumptech.glide

import concurrent.Task
import concurrent.ThreadPoolWorker
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The FINE log lines of the tasks that PooledTaskRunnable(8, worker) runs.
 */
object TaskTracer {
    fun log(logger: Logger, task: Task, worker: ThreadPoolWorker, message: String) {
        logger.log(Level.FINE, "${worker.name} $message: ${task.name}")
    }

    /**
     * Adding half a unit before dividing rounds to the nearest unit, so 1_499_999 ns gives 1 ms,
     * while 999_600 ns stays in the first branch as 1000 µs.
     */
    fun formatNanos(nanos: Long): String = when {
        nanos < 1_000_000L -> "${(nanos + 500L) / 1_000L} µs"
        nanos < 1_000_000_000L -> "${(nanos + 500_000L) / 1_000_000L} ms"
        else -> "${(nanos + 500_000_000L) / 1_000_000_000L} s"
    }
}
