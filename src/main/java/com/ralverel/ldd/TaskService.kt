package com.ralverel.ldd

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * The accessibility service whose window manager shows the floating overlay. service is the
 * connected instance, null while none is connected.
 */
class TaskService : AccessibilityService() {
    companion object {
        @JvmField
        var service: TaskService? = null
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        service = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        service = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        service = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
