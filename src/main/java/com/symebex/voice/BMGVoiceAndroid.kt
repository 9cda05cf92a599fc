package com.symebex.voice

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bridge vocale LiveKit: connessione alla room, publish del microfono e mute degli speaker.
 * Permesso Android: richiesta automatica quando il microfono viene abilitato senza permesso.
 */
object BMGVoiceAndroid {
    @JvmField var room: Room? = null
    @JvmField val connected = AtomicBoolean(false)
    @JvmField var actualMic = false
    @JvmStatic fun isConnected() = connected.get()
    @JvmStatic fun isMicPublishing() = actualMic
    @JvmField var wantMic = false
    @JvmField var wantSpeakers = true
	private const val MIC_REQUEST = 9352
	private const val TAG = "BMGVoice"
	private var eventsJob: Job? = null
	private var generation = 0
	private var pollingPermission = false
	/**
	 * All writes to these fields run on the main thread (runOnUiThread or Dispatchers.Main), which
	 * is why the plain vars have no synchronization.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

	/**
	 * @param wssUrl URL WSS completo di LiveKit.
	 * @param jwt    Token LiveKit firmato (tre segmenti separati da punto).
	 */
	@JvmStatic
	fun connect(activity: Activity, wssUrl: String, jwt: String,
	            microphone: Boolean, speakers: Boolean) {
		activity.runOnUiThread {
			if (
				!wssUrl.startsWith("wss://") ||
				jwt.split('.').size != 3
			) {
				Log.w(TAG, "Connection refused: invalid LiveKit endpoint or signed token")
				return@runOnUiThread
			}
			// Connessione completamente nuova: cancella sempre eventuali callback
			// asincroni della sessione precedente, anche se quest'ultima era chiusa.
			val attempt = ++generation
			connected.set(false)
			actualMic = false
			eventsJob?.cancel()
			eventsJob = null
			room?.disconnect()
			room = null

			// Memorizza le preferenze richieste; il microfono viene applicato
			// soltanto quando la sessione risulta connessa.
			wantMic = microphone
			wantSpeakers = speakers
			val nextRoom = LiveKit.create(activity.applicationContext)
			room = nextRoom

			eventsJob = scope.launch {
				nextRoom.events.events.collect { event ->
					if (generation != attempt) return@collect
					when (event) {
						is RoomEvent.Reconnecting,
						is RoomEvent.Disconnected -> {
							connected.set(false)
							actualMic = false
						}
						is RoomEvent.Reconnected -> {
							connected.set(true)
							// Preferences may have changed while reconnecting, so speaker and mic
							// are applied again.
							nextRoom.setSpeakerMute(!wantSpeakers)
							applyMic(activity)
						}
						else -> Unit
					}
				}
			}

			scope.launch {
				try {
					nextRoom.connect(wssUrl, jwt)
					// A newer connect or disconnect changed generation while this call was
					// suspended, so nothing references this room any more and it must be closed
					// here.
					if (generation != attempt) {
						nextRoom.disconnect()
						return@launch
					}
					// Lo speaker segue il flag richiesto.
					nextRoom.setSpeakerMute(!wantSpeakers)
					// applyMic sincronizza il microfono con wantMic.
					connected.set(true)
					applyMic(activity)
				} catch (failure: Throwable) {
					Log.w(
						TAG,
						"LiveKit connection failed: ${failure.javaClass.simpleName}",
					)
					// Shared state is cleared only for the current attempt, so a late failure
					// cannot wipe a newer session.
					if (generation == attempt) {
						connected.set(false)
						actualMic = false
						room = null
					}
					// Chiude comunque la room del tentativo fallito.
					nextRoom.disconnect()
				}
			}
		}
	}

	@JvmStatic
	fun setMicrophone(activity: Activity, enabled: Boolean) {
		activity.runOnUiThread {
			wantMic = enabled
			scope.launch { applyMic(activity) }
		}
	}

	private suspend fun applyMic(activity: Activity) {
		val currentRoom = room ?: return
		if (!connected.get()) {
			actualMic = false
			return
		}

		if (wantMic &&
			activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED
		) {
			actualMic = false
			// Only one permission request and poller at a time; further calls while polling just
			// return.
			if (!pollingPermission) {
				pollingPermission = true
				activity.requestPermissions(
					arrayOf(Manifest.permission.RECORD_AUDIO), MIC_REQUEST)
				// Controlla periodicamente se il permesso viene concesso
				// (fino a 60 controlli ogni 500 ms).
				val watchedGeneration = generation
				scope.launch {
					// 60 checks every 500 ms means giving up after about 30 s; a later call can
					// request again.
					repeat(60) {
						delay(500)
						if (generation != watchedGeneration ||
							room !== currentRoom ||
							!wantMic) {
							pollingPermission = false
							return@launch
						}
						if (
							activity.checkSelfPermission(
								Manifest.permission.RECORD_AUDIO,
							) == PackageManager.PERMISSION_GRANTED
						) {
							pollingPermission = false
							applyMic(activity)
							return@launch
						}
					}
					pollingPermission = false
				}
			}
			return
		}

		try {
			currentRoom.localParticipant.setMicrophoneEnabled(wantMic)
			// actualMic turns true only after the SDK call returns without throwing.
			actualMic = wantMic
		} catch (failure: Throwable) {
			actualMic = false
			Log.w(
				TAG,
				"Cannot update microphone: ${failure.javaClass.simpleName}",
			)
		}
	}

	@JvmStatic
	fun setSpeakers(activity: Activity, enabled: Boolean) {
		activity.runOnUiThread {
			wantSpeakers = enabled
			room?.setSpeakerMute(!enabled)
		}
	}

	@JvmStatic
	fun disconnect(activity: Activity) {
		activity.runOnUiThread {
			// Bumping generation makes a pending connect close its own room and stops the
			// permission poller at its next check.
			generation += 1
			eventsJob?.cancel()
			eventsJob = null
			pollingPermission = false
			wantMic = false; actualMic = false; connected.set(false)
			room?.disconnect(); room = null
		}
	}
}
