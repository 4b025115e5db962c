/*
 * Stand-in for the parts of the statistics SDK that PooledTaskRunnable works on: the fields that
 * it reads and writes, and plain versions of the methods that it calls. Nothing is sent anywhere.
 */
package analytics

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Handler
import android.view.View
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

class ActivityTracker {
    var pendingViews: MutableList<Any?>? = ArrayList()
    var resumed = false
    var activityRef: WeakReference<Activity>? = null
    val impressions = HashMap<WeakReference<*>, ArrayList<ViewImpressionRecord>>()

    /** When the last resume was handled, -1 before any. */
    var resumedAt = -1L

    fun onActivityResumed(activity: Activity, time: Long) {
        resumedAt = time
    }
}

class ViewImpressionRecord {
    var id: String? = null
    var start = 0L
    var end = 0L
    var last = 0L
    var hidden = false
}

class ViewTreeScanTask(val tracker: ActivityTracker, val views: Any?, val activity: Any?, val timestamp: Long)

object ViewHelper {
    fun isShown(view: View) = view.isShown

    fun getActivityName(activity: Activity?): String = activity?.javaClass?.name ?: ""

    /** The activity name and the view's resource name, empty for a view without an id. */
    fun getViewId(view: View, activityName: String): String =
        if (view.id == View.NO_ID) "" else activityName + "/" + view.resources.getResourceEntryName(view.id)

    fun isHidden(view: View) = !view.getGlobalVisibleRect(Rect())
}

class ViewabilityConfig {
    var closeOnClick = false
    var areaThreshold = 0.5f
    var durationThreshold = 1000L

    companion object {
        val instance = ViewabilityConfig()
    }
}

class NetworkRequestState(val enabled: Boolean, val handler: Handler)

/** The connectivity check; mode 1 is the follow-up that the SDK runs once a check has passed. */
class ConnectivityCheckTask(val state: NetworkRequestState, val context: Context, val mode: Int) : Runnable {
    override fun run() {}
}

object NetworkUtils {
    fun isOnline(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}

class TrackerScriptState(val context: Context, val url: String) {
    var loaded = false
    var path: String? = null
}

object AssetPaths {
    fun getPath(context: Context, name: String): String = File(context.filesDir, name).path
}

object ScriptLoader {
    /** Saves the script at url under its file name in the app's files, trying up to attempts times. */
    fun load(context: Context, url: String, attempts: Int): Boolean {
        repeat(attempts) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val file = File(AssetPaths.getPath(context, url.substringAfterLast('/')))
                    connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                    return true
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }
}

/** Runs the tasks waiting in pending, in order, on flush. */
class TaskFlusher {
    val pending = ArrayList<Runnable>()

    fun flush() {
        val tasks = ArrayList(pending)
        pending.clear()
        tasks.forEach { it.run() }
    }
}

class WebSocketWriter(val owner: Connection, val output: OutputStream) {
    class Connection {
        val queue = LinkedBlockingQueue<ByteBuffer>()
        var closed = false

        fun close() {
            closed = true
        }
    }
}
