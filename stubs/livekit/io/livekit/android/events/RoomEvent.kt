// Stand-in for the LiveKit Android SDK's room events.
package io.livekit.android.events

import io.livekit.android.room.Room

/**
 * Only three of the SDK's many room events.
 */
sealed class RoomEvent(val room: Room) {
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room) : RoomEvent(room)
}
