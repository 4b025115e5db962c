package crash

import android.content.Intent
import android.util.Log
import com.ralverel.ldd.activity.DebugActivity
import com.ralverel.ldd.application.Application

/**
 * On an uncaught exception, opens DebugActivity in a new task with the stack trace, then hands
 * the exception on to the handler that the application kept.
 */
class CrashHandler(private val application: Application) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        application.startActivity(
            Intent(application, DebugActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(DebugActivity.REPORT, Log.getStackTraceString(throwable))
        )
        application.defaultExceptionHandler?.uncaughtException(thread, throwable)
    }
}
