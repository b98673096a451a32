package com.taltaro.support

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle

/**
 * Kopiert den Sitzungscode als vertraulichen Clip und räumt ihn am Sitzungsende wieder ab.
 */
object SecretClipboard {

    private var manager: ClipboardManager? = null
    private var copied: String? = null
    private var focused = true
    private var pending = false

    fun copy(context: Context, label: String, text: String) {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        val clip = ClipData.newPlainText(label, text)
        // Keeps the code out of clipboard previews and keyboard suggestions.
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        clipboard.setPrimaryClip(clip)
        manager = clipboard
        copied = text
        pending = false
    }

    /** Clears the clip if it is still ours; without window focus (Android 10+) only once focus returns. */
    fun discard() {
        if (copied == null) return
        if (!focused && Build.VERSION.SDK_INT >= 29) {
            pending = true
            return
        }
        clear()
    }

    fun onFocus(hasFocus: Boolean) {
        focused = hasFocus
        if (hasFocus && pending) {
            pending = false
            clear()
        }
    }

    private fun clear() {
        val clipboard = manager ?: return
        val text = copied
        manager = null
        copied = null
        // Something the person copied after the code is left alone.
        if (clipboard.primaryClip?.getItemAt(0)?.text?.toString() == text) clipboard.clearPrimaryClip()
    }
}
