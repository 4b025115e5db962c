/*
 * Runs one of several unrelated background jobs, chosen by a numeric task id, with a payload cast
 * to the type that job expects. The jobs cover forwarding a deferred task to its owner, clicking a
 * text field's end icon, a connectivity gate, parsing viewability thresholds from JSON, a
 * view-impression scan, a one-time script load, a flush, a blocking socket write loop, a
 * lock-guarded task-queue drain and a reference-queue cleanup loop. Each branch reads only its own
 * payload, so the id and payload type must be paired correctly by whoever builds the runnable.
 */
package com.bumptech.glide

import analytics.ActivityTracker
import analytics.AssetPaths
import analytics.ConnectivityCheckTask
import analytics.NetworkRequestState
import analytics.NetworkUtils
import analytics.ScriptLoader
import analytics.TaskFlusher
import analytics.TrackerScriptState
import analytics.ViewHelper
import analytics.ViewImpressionRecord
import analytics.ViewTreeScanTask
import analytics.ViewabilityConfig
import analytics.WebSocketWriter
import android.app.Activity
import android.os.Process
import android.text.TextUtils
import android.view.View
import com.google.android.material.floatingactionbutton.ReferenceCleaner
import com.google.android.material.textfield.TextInputLayout
import concurrent.Task
import concurrent.ThreadPoolWorker
import java.io.IOException
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Level
import org.json.JSONObject
import references.ReleasedReference

/**
 * Pairs a job selector with its argument; a payload of the wrong type makes the cast in the
 * selected branch throw ClassCastException when run.
 */
class PooledTaskRunnable(
    @JvmField val taskId: Int,
    @JvmField val payload: Any?,
) : Runnable {

    override fun run() {
        // Ids 0 through 9 each have a branch; every other id falls through to the
        // reference-cleaner loop.
        when (taskId) {
            0 -> {
                val task = payload as DeferredTask
                val provider = task.owner
                // Hands the task back to the object recorded as its owner, which does the actual
                // work.
                provider.handle(task)
            }
            1 -> {
                val layout = payload as TextInputLayout
                val endIcon = layout.findViewById<View>(com.google.android.material.R.id.text_input_end_icon)
                // The click fires the icon's listener, and jumping drawables to their current
                // state skips any pressed-state animation the click would start.
                endIcon.performClick()
                endIcon.jumpDrawablesToCurrentState()
            }
            2 -> {
                val data = payload as ConnectivityCheckTask
                val state = data.state
                val context = data.context
                // When the check is enabled and the device is offline, nothing is posted;
                // otherwise, including whenever the check is disabled, a follow-up task is posted
                // to the state's handler.
                if (state.enabled && !NetworkUtils.isOnline(context)) {
                    return
                }
                state.handler.post(ConnectivityCheckTask(state, context, 1))
            }
            3 -> {
                val config = ViewabilityConfig.instance
                // A null or empty string leaves the shared config untouched.
                val json = payload as String?
                if (!TextUtils.isEmpty(json)) {
                    try {
                        val obj = JSONObject(json)
                        val sv = obj.opt("sv") as JSONObject?
                        if (sv != null) {
                            val close = sv.optInt("close")
                            val area = sv.optString("area")
                            val duration = sv.optString("duration")
                            // Any non-zero "close" turns close-on-click on; a missing key reads as
                            // 0 and turns it off.
                            config.closeOnClick = close != 0
                            if (!TextUtils.isEmpty(area)) {
                                // An unparsable area is ignored on its own, so the other fields
                                // still apply.
                                try { config.areaThreshold = area.toFloat() } catch (_: Exception) {}
                            }
                            if (!TextUtils.isEmpty(duration)) {
                                // An unparsable duration throws into the outer catch, after close
                                // and area have already been applied.
                                config.durationThreshold = duration.toLong()
                            }
                        }
                    } catch (_: Exception) {}
                }
            }
            4 -> {
                val scan = payload as ViewTreeScanTask
                val tracker = scan.tracker
                val views = scan.views
                val activity = scan.activity
                val now = scan.timestamp

                // Prune dead references from the tracker
                val refList = tracker.pendingViews
                var deadList: MutableList<Any?>? = null
                // Dead entries are gathered first and removed after the loop, so the indexed walk
                // never sees the list shrink.
                if (refList != null && refList.size != 0) {
                    for (i in 0 until refList.size) {
                        // Entries that are not weak references come out as null here and are
                        // counted as dead.
                        val ref = try { refList[i] as? WeakReference<*> } catch (_: Exception) { null }
                        if (ref == null) {
                            if (deadList == null) deadList = ArrayList()
                            deadList.add(ref)
                        } else {
                            val v = ref.get() as View?
                            if (v == null) {
                                if (deadList == null) deadList = ArrayList()
                                deadList.add(ref)
                            } else {
                                val obs = v.getViewTreeObserver()
                                // A view whose tree observer is gone or no longer alive is treated
                                // like a collected view and dropped from tracking.
                                if (obs == null || !obs.isAlive) {
                                    if (deadList == null) deadList = ArrayList()
                                    deadList.add(ref)
                                }
                            }
                        }
                    }
                    if (deadList != null) {
                        refList.removeAll(deadList)
                    }
                }

                // The resumed flag is consumed once per scan and cleared even when the activity
                // has already been collected.
                if (tracker.resumed) {
                    val ref = tracker.activityRef
                    if (ref != null) {
                        val act = ref.get() as Activity?
                        if (act != null) {
                            tracker.onActivityResumed(act, now)
                        }
                    }
                    tracker.resumed = false
                }

                // Backfill pending records with current time
                val impressions = tracker.impressions
                // Closes out stale time ranges: a record whose last time equals its end gets its
                // end moved to this scan's timestamp, so the matching step below finds it via end
                // == now.
                if (impressions != null && impressions.size != 0) {
                    for ((_, recList) in impressions) {
                        @Suppress("UNCHECKED_CAST")
                        val list = recList as ArrayList<ViewImpressionRecord>?
                        if (list == null || list.size == 0) continue
                        for (rec in list) {
                            if (rec.last == rec.end) {
                                rec.end = now
                            }
                        }
                    }
                }

                // Process each shown view
                @Suppress("UNCHECKED_CAST")
                val viewList = views as ArrayList<View?>
                var i = 0
                val count = viewList.size
                while (i < count) {
                    val v = viewList[i]
                    // The activity may be null; it is only used to derive the name that goes into
                    // the view id.
                    val act = activity as Activity?
                    if (v == null) { i++; continue }
                    if (!ViewHelper.isShown(v)) { i++; continue }

                    val name = ViewHelper.getActivityName(act)
                    val viewId = ViewHelper.getViewId(v, name)
                    // Hidden state is part of a record's identity, so a view that turns hidden
                    // starts a new record instead of extending the visible one.
                    val hidden = ViewHelper.isHidden(v)

                    // Prepared up front but stored only if no existing record for this view
                    // matches.
                    val rec = ViewImpressionRecord()
                    rec.id = viewId
                    rec.start = now
                    rec.end = now
                    rec.last = now
                    rec.hidden = hidden

                    val map = tracker.impressions
                    // Views with an empty id are not recorded at all.
                    if (!TextUtils.isEmpty(viewId)) {
                        var foundRecords: ArrayList<ViewImpressionRecord>? = null
                        var foundRef: WeakReference<*>? = null
                        val curView = v
                        // Look up the records already stored for this view
                        run {
                            // Keys are weak references, which compare by identity, so the entry is
                            // found by walking the map and comparing referents with === rather
                            // than by a lookup.
                            val entries = map.entries.iterator()
                            while (entries.hasNext()) {
                                val entry = entries.next()
                                val key = entry.key ?: continue
                                val target = key.get()
                                if (target != null && target === curView) {
                                    @Suppress("UNCHECKED_CAST")
                                    val recs = entry.value as ArrayList<ViewImpressionRecord>?
                                    foundRecords = recs
                                    foundRef = key
                                    break
                                }
                            }
                        }
                        var matchedRec: ViewImpressionRecord? = null
                        if (foundRecords != null && foundRecords!!.size > 0) {
                            // Find an active record with the same id and hidden state
                            for (r in foundRecords!!) {
                                val rid = r.id
                                val rEnd = r.end
                                val rLast = r.last
                                if (viewId == rid && rec.hidden == r.hidden) {
                                    // Example: with now = 250, a record with last = 100 and end =
                                    // 100 was moved to end = 250 above and matches; one with last
                                    // = 100 and end = 180 fails both tests and a new record is
                                    // appended.
                                    if (rLast >= rEnd || rEnd == now) {
                                        matchedRec = r
                                        break
                                    }
                                }
                            }
                        }
                        if (matchedRec != null) {
                            // Extending the match moves both end and last to now, so it can match
                            // again on the next scan.
                            matchedRec.end = now
                            matchedRec.last = now
                        } else {
                            if (foundRecords == null) {
                                foundRecords = ArrayList()
                            }
                            foundRecords!!.add(rec)
                            // Reusing the found key overwrites the existing entry instead of
                            // adding a second weak key for the same view.
                            val keyRef = if (foundRef != null) foundRef as WeakReference<View?> else WeakReference(curView)
                            map[keyRef!!] = foundRecords!!
                        }
                    }
                    i++
                }
            }
            5 -> {
                val state = payload as TrackerScriptState
                // The load is attempted at most once: loaded is set whether or not it succeeds.
                if (!state.loaded) {
                    val state2 = payload as TrackerScriptState
                    val result = ScriptLoader.load(state2.context, state2.url, 1)
                    val state3 = payload as TrackerScriptState
                    state3.loaded = true
                    if (result) {
                        val state4 = payload as TrackerScriptState
                        // The asset path is recorded only after a successful load.
                        state4.path = AssetPaths.getPath(state4.context, "mtj_autoTracker.js")
                    }
                }
            }
            6 -> {
                val flusher = payload as TaskFlusher
                flusher.flush()
            }
            7 -> {
                val writer = payload as WebSocketWriter
                // Runs as a long-lived writer loop on whichever thread executes it, renaming that
                // thread.
                Thread.currentThread().name = "WebsocketWriteThread"
                while (true) {
                    try {
                        // Checking interrupted() also clears the flag, and the loop exits before
                        // taking another buffer.
                        if (Thread.interrupted()) break
                        // Blocks until the owner enqueues a buffer.
                        val buf = writer.owner.queue.take() as ByteBuffer
                        val backing = buf.array()
                        // Bytes are written from index 0 of the backing array up to the limit, so
                        // the buffer must be heap-backed for array() to succeed.
                        writer.output.write(backing, 0, buf.limit())
                        writer.output.flush()
                    } catch (_: IOException) {
                        // A write failure closes the owner and ends the loop; an interrupt while
                        // waiting ends it without closing.
                        writer.owner.close()
                        break
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }
            8 -> {
                val worker = payload as ThreadPoolWorker
                var nextTask: Task?
                while (true) {
                    // Polling happens under the worker's lock, but the task itself runs outside
                    // it.
                    worker.lock.lock()
                    try {
                        nextTask = worker.poll()
                    } finally {
                        worker.lock.unlock()
                    }
                    // An empty queue ends the drain loop and returns the thread to the pool.
                    if (nextTask == null) break

                    val thisLogger = worker.logger
                    val firstInfo = nextTask!!.info!!
                    val shouldLog = thisLogger.isLoggable(Level.FINE)
                    val thisQueue = firstInfo.queue
                    // The start time is taken only when FINE logging is on, and elapsed times are
                    // computed only in that case.
                    var startNanos = -1L
                    if (shouldLog) {
                        startNanos = System.nanoTime()
                        TaskTracer.log(thisLogger, nextTask, firstInfo, "starting")
                    }
                    try {
                        ThreadPoolWorker.runTask(worker, nextTask)
                    } catch (e: Throwable) {
                        try {
                            // Hand the loop to a fresh thread before rethrowing
                            worker.lock.lock()
                            try {
                                (worker.backend.executor as ThreadPoolExecutor).execute(this)
                            } finally {
                                worker.lock.unlock()
                            }
                            throw e
                        } finally {
                            // The failure is logged in a finally block, so the log line is written
                            // even though the throwable is rethrown.
                            if (shouldLog) {
                                val elapsed = System.nanoTime() - startNanos
                                TaskTracer.log(thisLogger, nextTask, firstInfo, "failed a run in ${TaskTracer.formatNanos(elapsed)}")
                            }
                        }
                    }
                    if (shouldLog) {
                        val elapsed = System.nanoTime() - startNanos
                        TaskTracer.log(thisLogger, nextTask, firstInfo, "finished run in ${TaskTracer.formatNanos(elapsed)}")
                    }
                }
            }
            9 -> {
                // Lowers the current thread's priority before running the wrapped runnable inline
                // on that same thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                (payload as Runnable).run()
            }
            else -> {
                val cleaner = payload as ReferenceCleaner
                // Hands each released reference to the cleaner until the thread is interrupted
                while (true) {
                    try {
                        // Blocks until the garbage collector enqueues a reference; each one is
                        // handed to the cleaner in arrival order.
                        val ref = (cleaner.queue as ReferenceQueue<*>).remove()
                        cleaner.onReleased(ref as ReleasedReference)
                    } catch (_: InterruptedException) {
                        // The interrupt flag is set again for the thread's owner, and the loop exits.
                        Thread.currentThread().interrupt()
                        // Restoring the flag lets code further up the thread see the interrupt
                        // after this loop returns.
                        return
                    }
                }
            }
        }
    }
}
