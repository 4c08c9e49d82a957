/*
 * Turns the create-group reply into a conversation id or an error message. Each outcome reaches
 * onComplete on Dispatchers.Main through GapporaLiveClient.scope.
 */
package chat.nco.app.data.net

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

// ── HTTP: create group ────────────────────────────────────────────────────────

internal class CreateGroupCallback(
    private val onComplete: (conversationId: String?, error: String?) -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(null, e.message ?: "network_error") }
    }
    override fun onResponse(call: Call, response: Response) {
        try {
            val body = response.body?.string() ?: ""
            // A non-2xx status reports the code and the raw body, for example "Server error (403):
            // ...", and returns before parsing.
            if (!response.isSuccessful) { GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(null, "Server error (${response.code}): $body") }; return }
            val obj = GapporaLiveClient.gson.fromJson(body, JsonObject::class.java)
            // "id" wins, and "conversation_id" is read only when "id" is absent. With neither key,
            // onComplete gets null for both the id and the error.
            val convId = obj.get("id")?.asString ?: obj.get("conversation_id")?.asString
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(convId, null) }
        } catch (e: Exception) { GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(null, "Parse error: ${e.message}") } }
    }
}
