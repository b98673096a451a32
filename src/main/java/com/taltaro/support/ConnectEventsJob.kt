/*
 * Collects room events for as long as the connection lasts. Data messages are passed on. A
 * reconnect, a disconnect or the supporting peer leaving tears down all granted access in the same
 * order.
 */
package com.taltaro.support

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

internal suspend fun connectEvents(room: Room) {
    room.events.events.collect { event ->
        when (event) {
            is RoomEvent.DataReceived -> RemoteEngine.receive(event)
            is RoomEvent.Reconnecting -> {
                // Revoke, clear the bundle, abort files, then clear the gate; the peer check below
                // needs the gate's peer, so the gate is cleared last.
                RemoteEngine.revoke("reconnecting")
                RemoteEngine.clearBundle()
                RemoteEngine.abortFiles()
                RemoteEngine.gate.clear()
                RemoteEngine.note("Verbindung unterbrochen")
            }
            is RoomEvent.Disconnected -> {
                RemoteEngine.revoke("disconnected")
                RemoteEngine.clearBundle()
                RemoteEngine.abortFiles()
                RemoteEngine.gate.clear()
                // Only a full disconnect stops sharing; a reconnect keeps it on.
                RemoteEngine.share = false
                RemoteEngine.note("Verbindung beendet")
            }
            is RoomEvent.ParticipantDisconnected -> if (
                event.participant.identity?.value == RemoteEngine.gate.peer
            ) {
                RemoteEngine.revoke("viewer-left")
                RemoteEngine.clearBundle()
                RemoteEngine.abortFiles()
                RemoteEngine.gate.clear()
                RemoteEngine.note("Support getrennt")
            }
            else -> Unit
        }
    }
}
