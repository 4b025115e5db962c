package concurrent

/**
 * A named piece of work; info is the worker whose queue holds it.
 */
class Task(@JvmField val name: String, @JvmField val body: Runnable) {
    @JvmField
    var info: ThreadPoolWorker? = null
}
