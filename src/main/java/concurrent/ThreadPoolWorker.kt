package concurrent

import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import java.util.logging.Logger

/**
 * A queue of tasks that PooledTaskRunnable(8, worker) drains on a thread of the backend's
 * executor. The queue is read under lock.
 */
class ThreadPoolWorker(@JvmField val name: String, @JvmField val backend: Backend) {
    @JvmField val lock = ReentrantLock()
    @JvmField val logger: Logger = Logger.getLogger(ThreadPoolWorker::class.java.name)
    @JvmField val queue = ArrayDeque<Task>()

    fun poll(): Task? = queue.poll()

    class Backend(@JvmField val executor: Executor)

    companion object {
        fun runTask(worker: ThreadPoolWorker, task: Task) = task.body.run()
    }
}
