package com.ralverel.ldd

import android.os.Looper
import com.ralverel.ldd.activity.MainActivity
import network.HttpManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** An update reply that reports the current version, so nothing opens. */
const val CURRENT = """{"data":{"file":{"data":"{\"当前版本\":\"1.0\"}"}}}"""

/** Makes the shared HTTP client answer every call on this machine with reply. */
fun answerLocally(reply: ByteArray) {
    HttpManager.getInstance().client = OkHttpClient.Builder().addInterceptor { chain ->
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body(reply.toResponseBody("application/json".toMediaType())).build()
    }.build()
}

/** Launches MainActivity; its update check is answered on this machine, never at its address. */
fun launchMain(reply: ByteArray = CURRENT.toByteArray()): ActivityController<MainActivity> {
    answerLocally(reply)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Waits for the update call to finish, then runs what it posted to the main thread. */
fun awaitUpdate() {
    val dispatcher = HttpManager.getInstance().client.dispatcher
    while (dispatcher.queuedCallsCount() + dispatcher.runningCallsCount() > 0) Thread.sleep(10)
    shadowOf(Looper.getMainLooper()).idle()
}
