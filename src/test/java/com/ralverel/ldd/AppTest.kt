/*
 * Checks what Application.onCreate sets up and the crash path behind it: statistics start only
 * when a stat id comes from settings or manifest meta-data, Glide's URL loader uses the app's
 * OkHttp client, an uncaught exception opens the report screen before reaching the earlier
 * handler, and the report screen toggles and restarts. onCreate is called again by hand on the
 * shared Robolectric application, so each call re-runs setup against state the test has just
 * reset.
 */
package com.ralverel.ldd

import android.content.Intent
import android.os.Bundle
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.ralverel.ldd.activity.DebugActivity
import com.ralverel.ldd.activity.MainActivity
import com.ralverel.ldd.application.Application
import crash.CrashHandler
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stat.AppConfig
import stat.AppSettings
import stat.StatManager
import stat.ViewHelper

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as Application

    @Test
    fun statisticsStartOnlyWithStatId() {
        val settings = AppConfig.instance().settings as AppSettings
        val manager = StatManager.instance()
        // The settings, manager and ViewHelper flag are shared across calls, so they are cleared
        // before each onCreate to show what that call alone starts.
        settings.statId = null
        manager.context = null
        ViewHelper.enabled = false
        app.onCreate()
        assertNull(manager.context)
        // With no stat id anywhere, onCreate gives the manager no context and leaves the flag off.
        assertEquals(false, ViewHelper.enabled)

        settings.statId = "set-before"
        app.onCreate()
        assertSame(app, manager.context)
        assertTrue(ViewHelper.enabled)

        settings.statId = null
        manager.context = null
        // The manifest meta-data key supplies the id when settings hold none, so statistics start
        // again.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putString("BaiduMobAd_STAT_ID", "from-manifest") }
        app.onCreate()
        assertSame(app, manager.context)
    }

    @Test
    fun glideLoadsUrlsThroughTheBuiltClient() {
        val loader = Glide.get(app).registry.getModelLoaders(GlideUrl("https://localhost/a.png")).single()
        // The loader's private client field is read by reflection, so the integration renaming it
        // breaks this check.
        val client = OkHttpUrlLoader::class.java.getDeclaredField("client").apply { isAccessible = true }.get(loader) as OkHttpClient
        // Both timeouts are 20_000 ms, twenty seconds.
        assertEquals(20_000, client.connectTimeoutMillis)
        assertEquals(20_000, client.readTimeoutMillis)
        assertSame(Dns.SYSTEM, client.dns)
    }

    @Test
    fun crashOpensReportThenPreviousHandler() {
        var handed: Throwable? = null
        val previous = Thread.UncaughtExceptionHandler { _, e -> handed = e }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        app.onCreate()
        // onCreate keeps the handler installed before it and installs a CrashHandler in its place.
        assertSame(previous, app.defaultExceptionHandler)
        val handler = Thread.getDefaultUncaughtExceptionHandler() as CrashHandler

        val crash = IllegalStateException("boom")
        // The handler is called directly, so the test thread does not die.
        handler.uncaughtException(Thread.currentThread(), crash)
        val report = shadowOf(app).nextStartedActivity
        assertEquals(DebugActivity::class.java.name, report.component!!.className)
        assertTrue(report.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // A stack trace string begins with the exception's toString, here the class name and
        // message, then a newline.
        assertTrue(report.getStringExtra(DebugActivity.REPORT)!!.startsWith("java.lang.IllegalStateException: boom\n"))
        assertSame(crash, handed)
    }

    @Test
    fun debugScreenTogglesReportAndRestarts() {
        // A two-line report: toggling shows only first, toggling again restores the whole text.
        val intent = Intent(app, DebugActivity::class.java).putExtra(DebugActivity.REPORT, "first\n\tat second")
        val activity = Robolectric.buildActivity(DebugActivity::class.java, intent).setup().get()
        val text = activity.findViewById<android.widget.TextView>(R.id.report)
        assertEquals("first\n\tat second", text.text.toString())
        activity.findViewById<android.view.View>(R.id.toggle).performClick()
        assertEquals("first", text.text.toString())
        activity.findViewById<android.view.View>(R.id.toggle).performClick()
        assertEquals("first\n\tat second", text.text.toString())

        activity.findViewById<android.view.View>(R.id.navigate).performClick()
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The flags are exactly new task plus clear task, so the old stack is dropped.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
        assertTrue(activity.isFinishing)
    }
}
