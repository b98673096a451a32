// Stand-in for LiveKit's room (see LiveKit.kt): connecting only records the room as the connected
// one; the helper's side posts events into it and reads what the device published.
package io.livekit.android.room

import android.content.Intent
import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.concurrent.CopyOnWriteArrayList

class Room internal constructor() {
    val events = Events()
    val localParticipant = LocalParticipant()

    suspend fun connect(url: String, token: String) {
        require(url.isNotBlank() && token.isNotBlank()) { "URL und Token nötig" }
        connected = this
    }

    fun disconnect() {
        if (connected !== this) return
        connected = null
        events.post(RoomEvent.Disconnected(this))
    }

    class Events {
        private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
        val events: SharedFlow<RoomEvent> = flow.asSharedFlow()

        /** The helper's side: delivers an event as the network would. */
        fun post(event: RoomEvent) {
            flow.tryEmit(event)
        }
    }

    companion object {
        /** The room a device is connected to, for the helper's side. */
        @Volatile
        var connected: Room? = null
            private set
    }
}

open class Participant(val identity: Identity?) {
    data class Identity(val value: String)
}

class LocalParticipant : Participant(null) {
    /** Everything the device sent, for the helper's side. */
    val published = CopyOnWriteArrayList<ByteArray>()
    var isScreenShareEnabled = false
        private set

    suspend fun publishData(data: ByteArray) {
        published += data
    }

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: Intent?) {
        isScreenShareEnabled = enabled
    }
}
