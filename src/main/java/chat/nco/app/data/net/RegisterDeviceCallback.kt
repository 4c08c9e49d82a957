/*
 * Handles the device registration reply. On a 2xx reply with a non-empty access_token, it stores
 * the token, user id and device id on the shared client, passes them to onSuccess on the main
 * thread, and then opens the WebSocket. Transport errors, rejected statuses, missing tokens and
 * parse failures each end in onError with a message.
 */
package chat.nco.app.data.net

import android.util.Log
import com.google.gson.JsonObject
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RegisterDeviceCallback(
    private val onError: (String) -> Unit,
    private val cleanUrl: String,
    private val onSuccess: (accessToken: String, userId: String, deviceId: String) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.w("GapporaLiveClient", "Registration failed: ${e.message}")
        GapporaLiveClient.runOnMain { onError(e.message ?: "Network error connecting to $cleanUrl") }
    }
    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read once into a string so it can be parsed and also quoted in error
            // messages; a null body becomes empty.
            val bodyStr = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val json = GapporaLiveClient.gson.fromJson(bodyStr, JsonObject::class.java)
                val token = json.get("access_token")?.asString ?: ""
                val uid = json.get("user_id")?.asString ?: ""
                val did = json.get("device_id")?.asString ?: ""
                // Only the token decides success, so a missing user_id or device_id is stored as
                // an empty string.
                if (token.isNotEmpty()) {
                    GapporaLiveClient.accessToken = token
                    GapporaLiveClient.currentUserId = uid
                    GapporaLiveClient.currentDeviceId = did
                    GapporaLiveClient.runOnMain { onSuccess(token, uid, did) }
                    GapporaLiveClient.connectWebSocket()
                } else {
                    GapporaLiveClient.runOnMain { onError("Invalid response from server: $bodyStr") }
                }
            } else {
                GapporaLiveClient.runOnMain { onError("Server rejected (${response.code}): $bodyStr") }
            }
        } catch (e: Exception) {
            GapporaLiveClient.runOnMain { onError("Failed to parse registration response: ${e.message}") }
        }
    }
}
