/*
 * Builds the callback for a first location fix that starts a live location share. A null fix shows
 * a toast; otherwise a location message is sent to the chat, then a background loop every 20
 * seconds fetches a position, applies it locally and sends a wire update until the expiry time.
 * The loop's job is stored in liveLocationJobs under the session id and removed when the loop
 * ends.
 */
package chat.nco.app.data.repository

import android.content.Context
import android.location.Location

import chat.nco.app.data.models.MessageType
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.WireMessage

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun startLiveLocationCallback(durationMinutes: Int, targetChatId: String, ctx: Context): (Location?) -> Unit {
    return { first: Location? ->
        if (first == null) {
            DemoDataRepository._toastMessage.value = "Location nahi mili. GPS/Location ON karke dobara try karein"
        } else {
            val sessionId = UUID.randomUUID().toString()
            // Int times Long yields Long, so 15 minutes gives now plus 900,000 ms.
            val expiresAt = System.currentTimeMillis() + durationMinutes * 60_000L
            // The session id links this first message to the later updates.
            DemoDataRepository.repoScope.launch(Dispatchers.Main) {
                DemoDataRepository.sendMessage(
                    conversationId = targetChatId,
                    text = "📍 Live location",
                    messageType = MessageType.LOCATION,
                    liveLocationId = sessionId,
                    liveUntilMs = expiresAt,
                    latitude = first.latitude,
                    longitude = first.longitude
                )
            }
            // Sends a location update every 20 seconds until the session expires.
            val job = DemoDataRepository.repoScope.launch {
                while (System.currentTimeMillis() < expiresAt) {
                    delay(20_000L)
                    // The fix arrives through a callback; a null position skips that round without
                    // ending the loop.
                    LocationHelper.current(ctx) { loc ->
                        if (loc != null) {
                            DemoDataRepository.applyLiveLocation(sessionId, loc.latitude, loc.longitude)
                            val wire = WireMessage(
                                kind = "live_location_update",
                                liveId = sessionId,
                                liveUntil = expiresAt,
                                lat = loc.latitude,
                                lng = loc.longitude
                            )
                            GapporaLiveClient.sendLiveMessage(
                                targetChatId, wire.encode(), "location", onSent = ::ignoreLiveMessageResult
                            )
                        }
                    }
                }
                DemoDataRepository.liveLocationJobs.remove(sessionId)
            }
            // Registered after launching, keyed by the same session id the loop removes when it
            // finishes.
            DemoDataRepository.liveLocationJobs[sessionId] = job
        }
    }
}
