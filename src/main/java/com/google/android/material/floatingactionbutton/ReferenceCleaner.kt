package com.google.android.material.floatingactionbutton

import java.lang.ref.ReferenceQueue
import references.ReleasedReference

/**
 * Runs the action of each reference released to its queue; PooledTaskRunnable(id, cleaner)
 * with an id of no other job waits on the queue.
 */
class ReferenceCleaner {
    @JvmField val queue = ReferenceQueue<Any>()

    fun onReleased(reference: ReleasedReference) = reference.action.run()
}
