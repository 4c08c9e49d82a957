/*
 * Parses the direct-chat reply into a conversation id and a peer user id, or an error string. It
 * calls onComplete straight from OkHttp's callback thread, without switching dispatchers.
 */
package chat.nco.app.data.net

import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

// ── HTTP: direct chat ─────────────────────────────────────────────────────────

internal class DirectChatCallback(
    private val onComplete: (conversationId: String?, peerUserId: String?, error: String?) -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) = onComplete(null, null, e.message)
    override fun onResponse(call: Call, response: Response) {
        try {
            val bodyStr = response.body?.string() ?: ""
            if (!response.isSuccessful) { onComplete(null, null, "Server error (${response.code}): $bodyStr"); return }
            val obj    = GapporaLiveClient.gson.fromJson(bodyStr, JsonObject::class.java)
            // Either id is null when its key is absent. A JSON null value makes asString throw,
            // which the catch turns into a "Parse error" result.
            val convId = obj.get("conversation_id")?.asString
            val peerId = obj.get("peer_user_id")?.asString
            onComplete(convId, peerId, null)
        } catch (e: Exception) { onComplete(null, null, "Parse error: ${e.message}") }
    }
}
