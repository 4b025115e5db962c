package com.ralverel.ldd.application

import android.text.TextUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.u63aufeddu632u62b_2
import crash.CrashHandler
import http.HttpClient
import http.HttpClientBuilder
import imageloader.ListenerAdapter
import network.SystemDns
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
import util.Util
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

open class Application : android.app.Application() {

    @JvmField
    var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null

    final override fun onCreate() {
        if (!AppConfig.instance().initialized) {
            PrivacyState.instance()
            PrivacyState.agreed = true
        }
        if (!AppConfig.instance().initialized) {
            val processName: String? = NetworkUtils.getProcessName(this)
            // Statistics are only set up outside the "helios" process
            if (TextUtils.isEmpty(processName) || !processName!!.contains("helios")) {
                val settings: AppSettings = AppConfig.instance().settings as AppSettings
                // Manifest meta-data is read only when no statId is set yet, so an existing value
                // is kept.
                if (settings.statId == null) {
                    settings.statId = NetworkUtils.getMetaData(this, "BaiduMobAd_STAT_ID")
                }
                val statId: String? = settings.statId
                // An empty or missing statId skips all statistics setup.
                if (!TextUtils.isEmpty(statId)) {
                    ViewHelper.enabled = true
                    AnalyticsConfig.instance.statId = statId
                    if (!StartupState.initialized && !AppConfig.instance().initialized) {
                        if (!ChannelInfo.instance.hasChannel) {
                            ActivityTracker.instance.sessionMode = 1
                        }
                        // Set here so this session setup runs at most once per process.
                        StartupState.initialized = true
                    }
                    StatManager.instance().start(this)
                }
            }
        }
        if (!AppConfig.instance().initialized) {
            (AppConfig.instance().settings as AppSettings).statId = "YOUR_STAT_APP_KEY"
        }
        val requestManager: u63aufeddu632u62b_2 = Glide.ﻝبـق(this).بﺙذن.ﺯﺵتﻝ()
        val httpClient: HttpClient = try {
            val trustManagerFactory: TrustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the platform's default trusted certificate
            // authorities.
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
            val sc: SSLContext = SSLContext.getInstance("SSL")
            sc.init(null, trustManagers, SecureRandom())
            val sslSocketFactory: SSLSocketFactory = sc.getSocketFactory()
            val builder: HttpClientBuilder = HttpClientBuilder()
            // Only the first trust manager is used; if it is not an X509TrustManager, the cast
            // throws and ends in the RuntimeException below.
            builder.setSslSocketFactory(sslSocketFactory, (trustManagers.get(0) as X509TrustManager))
            val dns: SystemDns = SystemDns()
            // The builder's cache is dropped only when the new resolver differs from the one
            // already set.
            if (dns != builder.dns) {
                builder.cache = null
            }
            builder.dns = dns
            val unit: TimeUnit = TimeUnit.SECONDS
            builder.connectTimeout = Util.checkTimeout(20L, unit)
            builder.readTimeout = Util.checkTimeout(20L, unit)
            HttpClient(builder)
        } catch (e: Exception) {
            // Any failure building the TLS or HTTP setup is rethrown unchecked, so the application
            // fails to start rather than running without a client.
            throw RuntimeException(e)
        }
        requestManager.ﺝمحﺯ(ListenerAdapter(httpClient))
        // The previous handler is kept before CrashHandler replaces it, so it stays reachable
        // through this field.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this))
        // Called last, after the crash handler is installed.
        super.onCreate()
    }

    companion object {
        const val ZERO: Int = 0
    }
}
