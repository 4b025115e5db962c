/*
 * Sets up the app process once at startup: it grants privacy consent, starts usage statistics,
 * routes Glide image loading through a custom OkHttp client and installs a crash handler. Every
 * statistics step is gated on AppConfig not yet being initialized, and all work runs before
 * super.onCreate.
 */
package com.ralverel.ldd.application

import android.text.TextUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import crash.CrashHandler
import okhttp3.Dns
import okhttp3.OkHttpClient
import stat.ActivityTracker
import stat.AnalyticsConfig
import stat.AppConfig
import stat.AppSettings
import stat.ChannelInfo
import stat.NetworkUtils
import stat.PrivacyState
import stat.StartupState
import stat.StatManager
import stat.ViewHelper
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

open class Application : android.app.Application() {

    /**
     * Keeps the uncaught-exception handler that was in place before CrashHandler replaced it, so
     * it stays reachable.
     */
    @JvmField
    var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null

    final override fun onCreate() {
        if (!AppConfig.instance().initialized) {
            PrivacyState.instance()
            // Consent is set without any user prompt whenever AppConfig is uninitialized, and
            // before statistics are set up.
            PrivacyState.agreed = true
        }
        if (!AppConfig.instance().initialized) {
            val processName: String? = NetworkUtils.getProcessName(this)
            // Statistics are only set up outside the "helios" process
            if (TextUtils.isEmpty(processName) || !processName!!.contains("helios")) {
                val settings: AppSettings = AppConfig.instance().settings as AppSettings
                // The manifest metadata value is used only when settings hold no id, so a stored
                // id takes precedence.
                if (settings.statId == null) {
                    settings.statId = NetworkUtils.getMetaData(this, "BaiduMobAd_STAT_ID")
                }
                val statId: String? = settings.statId
                // A null or empty id skips all statistics setup, including StatManager.start.
                if (!TextUtils.isEmpty(statId)) {
                    ViewHelper.enabled = true
                    AnalyticsConfig.instance.statId = statId
                    // StartupState.initialized is set below, so this block runs at most once per
                    // process; session mode 1 applies only when no channel is known.
                    if (!StartupState.initialized && !AppConfig.instance().initialized) {
                        if (!ChannelInfo.instance.hasChannel) {
                            ActivityTracker.instance.sessionMode = 1
                        }
                        StartupState.initialized = true
                    }
                    StatManager.instance().start(this)
                }
            }
        }
        // This runs after StatManager has started, so it changes only the stored id, not the one
        // already passed to AnalyticsConfig.
        if (!AppConfig.instance().initialized) {
            (AppConfig.instance().settings as AppSettings).statId = "YOUR_STAT_APP_KEY"
        }
        val requestManager: Registry = Glide.get(this).registry
        val httpClient: OkHttpClient = try {
            val trustManagerFactory: TrustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
            val sc: SSLContext = SSLContext.getInstance("SSL")
            sc.init(null, trustManagers, SecureRandom())
            val sslSocketFactory: SSLSocketFactory = sc.getSocketFactory()
            val builder: OkHttpClient.Builder = OkHttpClient.Builder()
            // The first trust manager must be an X509TrustManager; otherwise the cast fails and
            // the catch below aborts onCreate.
            builder.sslSocketFactory(sslSocketFactory, (trustManagers.get(0) as X509TrustManager))
            val dns: Dns = Dns.SYSTEM
            builder.dns(dns)
            val unit: TimeUnit = TimeUnit.SECONDS
            builder.connectTimeout(20L, unit)
            builder.readTimeout(20L, unit)
            builder.build()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
        // Replaces Glide's default loader, so every GlideUrl fetch uses this client with 20-second
        // connect and read timeouts.
        requestManager.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(httpClient))
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this))
        super.onCreate()
    }

    companion object {
        const val ZERO: Int = 0
    }
}
