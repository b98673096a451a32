/*
 * Polls the server for a pending pairing request every two seconds until the scope is cancelled.
 */
package com.taltaro.support

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.pollPairs() {
    while (isActive) {
        // A failed poll is swallowed, so the loop keeps running and the pending request keeps its
        // last value.
        runCatching {
            withContext(Dispatchers.IO) {
                RemoteEngine.client.pairPoll(RemoteEngine.code, RemoteEngine.agentKey)
            }
        }.onSuccess {
            // Comparing ids notifies listeners only when a request appears, disappears or changes;
            // a null result clears it.
            if (RemoteEngine.pendingPair?.optString("id") != it?.optString("id")) {
                RemoteEngine.pendingPair = it
                RemoteEngine.changed()
            }
        }
        delay(2_000)
    }
}
