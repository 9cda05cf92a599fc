// Stand-in for the LiveKit Android SDK's Room: it keeps the state it is given; there is no media server.
package io.livekit.android.room

import io.livekit.android.events.RoomEvent
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.flow.MutableSharedFlow

class Room {
    class Events {
        val events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 16)
    }

    class LocalParticipant {
        var microphoneEnabled = false
            private set

        suspend fun setMicrophoneEnabled(enabled: Boolean) {
            microphoneEnabled = enabled
        }
    }

    val events = Events()
    val localParticipant = LocalParticipant()
    var connected = false
        private set
    var speakerMuted = false
        private set

    suspend fun connect(url: String, token: String) {
        // Only a missing host fails here; the SDK's connect also fails when no server answers.
        if (URI(url).host == null) throw IOException("No host in $url")
        connected = true
    }

    fun disconnect() {
        if (!connected) return
        connected = false
        events.events.tryEmit(RoomEvent.Disconnected(this))
    }

    fun setSpeakerMute(muted: Boolean) {
        speakerMuted = muted
    }
}
