/*
 * Stand-in for the statistics SDK that Application sets up: the fields that the app reads and
 * writes, and plain versions of the methods that it calls. Nothing is sent anywhere.
 */
package stat

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

class AppSettings {
    var statId: String? = null
}

class AppConfig {
    var initialized = false
    var settings: Any? = AppSettings()

    companion object {
        private val instance = AppConfig()
        fun instance() = instance
    }
}

class PrivacyState {
    companion object {
        private val instance = PrivacyState()
        var agreed = false
        fun instance() = instance
    }
}

object NetworkUtils {
    /** The name of this process, or null when the system does not list it. */
    fun getProcessName(context: Context): String? =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
            ?.firstOrNull { it.pid == Process.myPid() }?.processName

    /** The string under name in the application's manifest meta-data, or null. */
    fun getMetaData(context: Context, name: String): String? =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(name)
}

object ViewHelper {
    var enabled = false
}

class AnalyticsConfig {
    var statId: String? = null

    companion object {
        val instance = AnalyticsConfig()
    }
}

object StartupState {
    var initialized = false
}

class ChannelInfo {
    var hasChannel = false

    companion object {
        val instance = ChannelInfo()
    }
}

class ActivityTracker {
    var sessionMode = 0

    companion object {
        val instance = ActivityTracker()
    }
}

class StatManager {
    /** The application that started statistics, null before start. */
    var context: Context? = null

    fun start(context: Context) {
        this.context = context
    }

    companion object {
        private val instance = StatManager()
        fun instance() = instance
    }
}
