/*
 * Reports the outcome of an invitation reply to onComplete on the main dispatcher, using the
 * client's shared scope. A network failure gives (false, null); otherwise the HTTP status decides
 * success, and conversation_id is taken from the JSON body when present.
 */
package chat.nco.app.data.net

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GapporaLiveClientRespondToInvitationCallback(
        private val onComplete: (success: Boolean, conversationId: String?) -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(false, null) }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val body = response.body?.string() ?: ""
            val json = GapporaLiveClient.gson.fromJson(body, JsonObject::class.java)
            // A missing field gives null, and success follows only the HTTP status, so a 2xx reply
            // can still deliver a null id.
            val cid = json.get("conversation_id")?.asString
            GapporaLiveClient.scope.launch(Dispatchers.Main) {
                onComplete(response.isSuccessful, cid)
            }
        } catch (e: Exception) {
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(response.isSuccessful, null) }
        }
    }
}
