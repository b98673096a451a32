// Stand-in for LiveKit's room events (see LiveKit.kt): the four the app handles.
package io.livekit.android.events

import io.livekit.android.room.Participant
import io.livekit.android.room.Room

sealed class RoomEvent(val room: Room) {
    class DataReceived(room: Room, val data: ByteArray, val participant: Participant?, val topic: String?) : RoomEvent(room)
    class Reconnecting(room: Room) : RoomEvent(room)
    class Disconnected(room: Room) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: Participant) : RoomEvent(room)
}
