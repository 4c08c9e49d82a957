/*
 * Finishes OTP verification: a successful reply carrying an access token is saved into
 * GapporaLiveClient, then onSuccess is posted to the main thread and the WebSocket is opened.
 * Network errors, non-2xx statuses, a missing token and parse exceptions each post onError through
 * runOnMain instead.
 */
package chat.nco.app.data.net

import com.google.gson.JsonObject
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class VerifyOtpCallback(
    private val onError: (String) -> Unit,
    private val cleanUrl: String,
    private val onSuccess: (String, String, String) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // When the exception has no message, the error names cleanUrl so it is clear which server
        // could not be reached.
        GapporaLiveClient.runOnMain { onError(e.message ?: "Network error connecting to $cleanUrl") }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read before the status check so that a failed status can report what the
            // server sent.
            val bodyStr = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                GapporaLiveClient.runOnMain { onError("OTP verification failed (${response.code}): $bodyStr") }
                return
            }
            val jsonObj = GapporaLiveClient.gson.fromJson(bodyStr, JsonObject::class.java)
            val token = jsonObj.get("access_token")?.asString ?: ""
            val uid = jsonObj.get("user_id")?.asString ?: ""
            val did = jsonObj.get("device_id")?.asString ?: ""
            // Only a non-empty token counts as success; the user and device ids may still be empty
            // strings.
            if (token.isNotEmpty()) {
                // Store the session before notifying the caller, then open the live socket
                GapporaLiveClient.accessToken = token
                GapporaLiveClient.currentUserId = uid
                GapporaLiveClient.currentDeviceId = did
                GapporaLiveClient.runOnMain { onSuccess(token, uid, did) }
                GapporaLiveClient.connectWebSocket()
            } else {
                GapporaLiveClient.runOnMain { onError("Invalid verification response: $bodyStr") }
            }
        } catch (e: Exception) {
            GapporaLiveClient.runOnMain { onError("Failed to parse verification response: ${e.message}") }
        }
    }
}
