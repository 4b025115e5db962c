package com.bumptech.glide

/**
 * Work that PooledTaskRunnable(0, task) hands to its owner, which carries it out.
 */
class DeferredTask(@JvmField val owner: Owner, @JvmField val work: Runnable) {
    class Owner {
        fun handle(task: DeferredTask) = task.work.run()
    }
}
