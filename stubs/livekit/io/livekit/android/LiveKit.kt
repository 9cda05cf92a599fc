// Stand-in for the LiveKit Android SDK, which is not to be had here: the members the voice bridge calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /**
     * The context is ignored and a bare Room is returned.
     */
    fun create(appContext: Context): Room = Room()
}
