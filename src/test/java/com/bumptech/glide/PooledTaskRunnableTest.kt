/*
 * Exercises PooledTaskRunnable with job ids 0 to 9 and 42, one test per id, by building the job's
 * input, calling run() directly or on its own thread, and checking the state the job leaves
 * behind. Robolectric supplies the application, the host activities and the main looper, whose
 * queued messages a test runs by idling it. Several inputs are shared singletons, so values set in
 * one run carry into the next run within a test.
 */
package com.bumptech.glide

import analytics.ActivityTracker
import analytics.ConnectivityCheckTask
import analytics.NetworkRequestState
import analytics.TaskFlusher
import analytics.TrackerScriptState
import analytics.ViewTreeScanTask
import analytics.ViewabilityConfig
import analytics.WebSocketWriter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Process
import android.text.InputType
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.ReferenceCleaner
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ralverel.ldd.R
import com.sun.net.httpserver.HttpServer
import concurrent.Task
import concurrent.ThreadPoolWorker
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.LogRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PooledTaskRunnableTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, so views placed in it are
     * attached to a window.
     */
    private fun host() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun deferredTaskIsCarriedOutByItsOwner() {
        var done = false
        PooledTaskRunnable(0, DeferredTask(DeferredTask.Owner()) { done = true }).run()
        assertTrue(done)
    }

    @Test
    fun endIconClickShowsPassword() {
        val activity = host()
        val layout = TextInputLayout(activity)
        val edit = TextInputEditText(layout.context)
        // The password variation makes the field mask its text, which is why a transformation
        // method is present before the run.
        edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        layout.addView(edit)
        layout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        activity.setContentView(layout)
        assertTrue(edit.transformationMethod != null)
        // Id 1 acts on the layout's password toggle; a null transformation method means the text
        // is now shown plainly.
        PooledTaskRunnable(1, layout).run()
        assertNull(edit.transformationMethod)
    }

    @Test
    fun connectivityCheckPostsFollowUpUnlessEnabledAndOffline() {
        val posted = ArrayList<Runnable>()
        // post and postDelayed reach sendMessageAtTime, so overriding it captures each follow-up
        // runnable instead of running it; returning the add result reports success.
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean = posted.add(msg.callback)
        }
        val offline = NetworkRequestState(true, handler)
        PooledTaskRunnable(2, ConnectivityCheckTask(NetworkRequestState(false, handler), context, 0)).run()
        PooledTaskRunnable(2, ConnectivityCheckTask(offline, context, 0)).run()
        // Both checks post one follow-up while the shadow connectivity manager still has its
        // default active network.
        assertEquals(2, posted.size)
        // The follow-up for the state built with true is a new task of mode 1 around that same
        // state object.
        assertEquals(1, (posted[1] as ConnectivityCheckTask).mode)
        assertSame(offline, (posted[1] as ConnectivityCheckTask).state)

        // With no active network, a check on the state built with true posts nothing further.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        PooledTaskRunnable(2, ConnectivityCheckTask(offline, context, 0)).run()
        assertEquals(2, posted.size)
    }

    @Test
    fun viewabilityConfigReadsSvObject() {
        // The config is a single shared instance, so each run below changes the same object.
        val config = ViewabilityConfig.instance
        // close 1 turns closing on, and area and duration are read from strings into 0.8f and 2500
        // ms.
        PooledTaskRunnable(3, """{"sv":{"close":1,"area":"0.8","duration":"2500"}}""").run()
        assertTrue(config.closeOnClick)
        assertEquals(0.8f, config.areaThreshold, 0f)
        assertEquals(2500L, config.durationThreshold)

        // Non-numeric area and duration leave the earlier values, while the missing close key
        // reads as false.
        PooledTaskRunnable(3, """{"sv":{"area":"wide","duration":"long"}}""").run()
        assertFalse(config.closeOnClick)
        assertEquals(0.8f, config.areaThreshold, 0f)
        assertEquals(2500L, config.durationThreshold)

        config.closeOnClick = true
        // Empty and malformed text change nothing, shown by closeOnClick staying at the true set
        // just before.
        PooledTaskRunnable(3, "").run()
        PooledTaskRunnable(3, "{sv").run()
        assertTrue(config.closeOnClick)
    }

    @Test
    fun viewTreeScanRecordsShownViews() {
        val activity = host()
        val named = View(activity).apply { id = R.id.report }
        val unnamed = View(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(named, 50, 50); addView(unnamed, 50, 50) })
        // Idling runs the pending layout pass, so both 50 by 50 views have sizes before the scan.
        shadowOf(Looper.getMainLooper()).idle()
        val tracker = ActivityTracker()
        val live = WeakReference(named)
        // The scan drops the cleared reference and the null entry and keeps only the live one.
        tracker.pendingViews = mutableListOf(WeakReference<View>(null), null, live)
        tracker.resumed = true
        tracker.activityRef = WeakReference(activity)
        // Only the view with an id yields a record, keyed by activity class name, a slash and the
        // id's entry name; the unnamed view and the null entry add none.
        val views = arrayListOf<View?>(named, unnamed, null)

        PooledTaskRunnable(4, ViewTreeScanTask(tracker, views, activity, 100L)).run()
        assertEquals(listOf<Any?>(live), tracker.pendingViews)
        // A resumed tracker takes the scan time as its resume time and clears the flag, so later
        // scans leave resumedAt at 100.
        assertEquals(100L, tracker.resumedAt)
        assertFalse(tracker.resumed)
        val records = tracker.impressions.values.single()
        assertEquals(activity.javaClass.name + "/report", records.single().id)

        // A second visible scan extends the same record: start stays 100 while end and last move
        // to 150.
        PooledTaskRunnable(4, ViewTreeScanTask(tracker, views, activity, 150L)).run()
        assertEquals(1, records.size)
        assertEquals(100L, records[0].start)
        assertEquals(150L, records[0].end)
        assertEquals(150L, records[0].last)

        // Moving the view 1000 px left takes it off screen, so the next scan appends a second
        // record marked hidden to the same list.
        named.translationX = -1000f
        PooledTaskRunnable(4, ViewTreeScanTask(tracker, views, activity, 200L)).run()
        assertSame(records, tracker.impressions.values.single())
        assertEquals(listOf(false, true), records.map { it.hidden })
        assertEquals(100L, tracker.resumedAt)
    }

    @Test
    fun trackerScriptIsLoadedOnce() {
        // Port 0 lets the system pick a free port; the handler counts every request it sees.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var requests = 0
        server.createContext("/") { exchange ->
            requests++
            val found = exchange.requestURI.path == "/mtj_autoTracker.js"
            // A length of 0 sends a chunked body of any size; -1 sends none, as the 404 needs.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) 0 else -1)
            if (found) exchange.responseBody.write("track()".toByteArray())
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:" + server.address.port
            val state = TrackerScriptState(context, "$base/mtj_autoTracker.js")
            PooledTaskRunnable(5, state).run()
            // The second run on a loaded state makes no request, so the server counts one.
            PooledTaskRunnable(5, state).run()
            assertEquals(1, requests)
            assertTrue(state.loaded)
            assertEquals("track()", File(state.path!!).readText())

            val missing = TrackerScriptState(context, "$base/missing.js")
            // A 404 still marks the state loaded but leaves no saved file path.
            PooledTaskRunnable(5, missing).run()
            assertTrue(missing.loaded)
            assertNull(missing.path)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun taskFlusherRunsPendingTasks() {
        val flusher = TaskFlusher()
        val ran = ArrayList<Int>()
        flusher.pending.add(Runnable { ran.add(1) })
        flusher.pending.add(Runnable { ran.add(2) })
        PooledTaskRunnable(6, flusher).run()
        // Pending work runs in the order it was added and the list is emptied afterwards.
        assertEquals(listOf(1, 2), ran)
        assertTrue(flusher.pending.isEmpty())
    }

    @Test
    fun webSocketWriterWritesQueueUntilInterruptedOrFailed() {
        val output = ByteArrayOutputStream()
        val writer = WebSocketWriter(WebSocketWriter.Connection(), output)
        writer.owner.queue.add(ByteBuffer.wrap("ab".toByteArray()))
        writer.owner.queue.add(ByteBuffer.wrap("cd".toByteArray()))
        // Id 7 loops on its own thread, so the test polls until all four bytes are out before
        // interrupting it.
        val thread = Thread(PooledTaskRunnable(7, writer)).apply { start() }
        while (output.size() < 4) Thread.sleep(5)
        thread.interrupt()
        thread.join(5000)
        assertFalse(thread.isAlive)
        assertEquals("abcd", output.toString())
        // Ending by interrupt leaves the connection open.
        assertFalse(writer.owner.closed)

        val broken = object : OutputStream() {
            // Every write throws, so the direct run returns on its own after marking the
            // connection closed.
            override fun write(b: Int) = throw IOException("closed")
        }
        val failing = WebSocketWriter(WebSocketWriter.Connection(), broken)
        failing.owner.queue.add(ByteBuffer.wrap("x".toByteArray()))
        PooledTaskRunnable(7, failing).run()
        assertTrue(failing.owner.closed)
    }

    @Test
    fun workerRunsTasksWithoutLockAndHandsOnAfterFailure() {
        // One pool thread receives whatever the worker hands on once a task fails.
        val executor = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
        val worker = ThreadPoolWorker("q", ThreadPoolWorker.Backend(executor))
        // Lines come from the test thread and the pool thread, so the list is synchronized.
        val lines = java.util.Collections.synchronizedList(ArrayList<String>())
        worker.logger.level = Level.FINE
        worker.logger.addHandler(object : java.util.logging.Handler() {
            override fun publish(record: LogRecord) { lines.add(record.message) }
            override fun flush() {}
            override fun close() {}
        })
        val ran = ArrayList<String>()
        val finished = CountDownLatch(1)
        // Each task checks that the worker's lock is not held while its body runs, records its
        // name, names its worker and joins the queue.
        fun task(name: String, body: () -> Unit) =
            Task(name) { assertFalse(worker.lock.isHeldByCurrentThread); ran.add(name); body() }.also { it.info = worker; worker.queue.add(it) }
        task("a") {}
        task("b") { throw IllegalStateException("b failed") }
        task("c") { finished.countDown() }

        // Task b's exception escapes run() on the test thread, yet task c still runs, handed to
        // the executor.
        val thrown = runCatching { PooledTaskRunnable(8, worker).run() }.exceptionOrNull()
        assertEquals("b failed", thrown!!.message)
        assertTrue(finished.await(5, TimeUnit.SECONDS))
        executor.shutdown()
        // Waiting for termination ensures c has finished before the run order and log lines are
        // read.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        assertEquals(listOf("a", "b", "c"), ran)
        assertEquals("q starting: a", lines[0])
        assertTrue(lines[1], lines[1].matches(Regex("q finished run in \\d+ (µs|ms|s): a")))
        // The failure line for b can land anywhere after the first two, so it is searched for
        // rather than indexed.
        assertTrue(lines.toString(), lines.any { it.matches(Regex("q failed a run in \\d+ (µs|ms|s): b")) })
    }

    @Test
    fun runnableRunsAtBackgroundPriority() {
        var priority = 0
        // Robolectric's Process reports back the priority that id 9 set on this thread before
        // running the body.
        PooledTaskRunnable(9, Runnable { priority = Process.getThreadPriority(Process.myTid()) }).run()
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, priority)
    }

    @Test
    fun cleanerHandsOnEachReleasedReference() {
        val cleaner = ReferenceCleaner()
        val released = LinkedBlockingQueue<String>()
        val first = references.ReleasedReference(Any(), cleaner.queue) { released.add("first") }
        val second = references.ReleasedReference(Any(), cleaner.queue) { released.add("second") }
        // Id 42 blocks on the cleaner's queue; daemon keeps a stuck thread from holding the JVM
        // open.
        val thread = Thread(PooledTaskRunnable(42, cleaner)).apply { isDaemon = true; start() }
        // enqueue() places each reference on the queue at once, with no garbage collection needed.
        first.enqueue()
        second.enqueue()
        // The two actions can run in either order, so the results are compared as a set.
        assertEquals(setOf("first", "second"), setOf(released.poll(5, TimeUnit.SECONDS), released.poll(5, TimeUnit.SECONDS)))
        // Interrupting ends the wait on the queue, so the thread stops within the join timeout.
        thread.interrupt()
        thread.join(5000)
        assertFalse(thread.isAlive)
    }
}
