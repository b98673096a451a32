/*
 * Once a second, revokes control that the gate still marks as active but no longer permits at the
 * current elapsed-realtime time.
 */
package com.taltaro.support

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.watchdog() {
    while (isActive) {
        delay(1_000)
        if (RemoteEngine.gate.control && !RemoteEngine.gate.permits(SystemClock.elapsedRealtime())) {
            RemoteEngine.revoke("watchdog")
        }
    }
}
