package references

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

/**
 * A weak reference whose action is run by ReferenceCleaner once it has been released to the
 * cleaner's queue.
 */
class ReleasedReference(referent: Any, queue: ReferenceQueue<Any>, @JvmField val action: Runnable) :
    WeakReference<Any>(referent, queue)
