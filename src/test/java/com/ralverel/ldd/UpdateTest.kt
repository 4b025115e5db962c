/*
 * Tests the main screen's response to an update reply. Each test passes a reply body to
 * launchMain, waits with awaitUpdate, then reads the next activity the screen started. A reply
 * naming version 1.1 with an address must open that address for viewing. CURRENT, a reply without
 * the file data, or malformed JSON must open nothing.
 */
package com.ralverel.ldd

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Returns null when the screen started no activity.
     */
    private fun openedAfter(reply: ByteArray): Intent? {
        val activity = launchMain(reply).get()
        awaitUpdate()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun newVersionOpensItsAddress() {
        // UTF-16 with a byte order mark and no charset in the content type: the mark decides.
        val reply = """{"data":{"file":{"data":"{\"当前版本\":\"1.1\",\"更新地址\":\"https://localhost/app.apk\"}"}}}"""
        // The !! makes the test fail at once if nothing was opened.
        val opened = openedAfter(reply.toByteArray(Charsets.UTF_16))!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://localhost/app.apk"), opened.data)
    }

    @Test
    fun currentVersionOpensNothing() {
        assertNull(openedAfter(CURRENT.toByteArray()))
    }

    @Test
    fun missingLevelOrMalformedReplyOpensNothing() {
        assertNull(openedAfter("""{"data":{}}""".toByteArray()))
        assertNull(openedAfter("{not json".toByteArray()))
    }
}
