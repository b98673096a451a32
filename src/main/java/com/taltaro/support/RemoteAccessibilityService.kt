package com.taltaro.support

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent

/**
 * Führt die Eingaben des Supports aus – nur solange RemoteEngine die Steuerung erlaubt.
 */
class RemoteAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        RemoteEngine.changed()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        RemoteEngine.changed()
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    /** [x] and [y] are fractions (0..1) of the screen. */
    fun tap(x: Float, y: Float) {
        val metrics = resources.displayMetrics
        val path = Path().apply { moveTo(x * (metrics.widthPixels - 1), y * (metrics.heightPixels - 1)) }
        val stroke = GestureDescription.StrokeDescription(path, 0, 50)
        dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), null, null)
    }

    fun back() = performGlobalAction(GLOBAL_ACTION_BACK)

    fun home() = performGlobalAction(GLOBAL_ACTION_HOME)

    companion object {
        /** The running service, while it is connected. */
        var instance: RemoteAccessibilityService? = null
            private set
    }
}
