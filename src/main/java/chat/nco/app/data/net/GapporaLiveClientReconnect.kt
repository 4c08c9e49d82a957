package chat.nco.app.data.net

import android.util.Log
import kotlinx.coroutines.delay

/** Waits briefly, then tries to reconnect the WebSocket. */
internal suspend fun reconnectAfterDelay() {
    // Fixed 3.5-second pause, with no backoff or attempt limit here.
    delay(3500L)
    Log.d("GapporaLiveClient", "Attempting automatic WebSocket reconnect...")
    GapporaLiveClient.connectWebSocket()
}
