/*
 * Turns the OkHttp reply to a create-shared-space request into either a ServerSharedSpace or an
 * error text, and hands it to onComplete. Every path posts its call through
 * GapporaLiveClient.scope on the main dispatcher. Each call to onComplete passes exactly one
 * non-null argument.
 */
package chat.nco.app.data.net

import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// ── Shared spaces ─────────────────────────────────────────────────────────────

internal class CreateSharedSpaceCallback(
    private val onComplete: (ServerSharedSpace?, String?) -> Unit,
    private val title: String,
    private val description: String?
) : Callback {

    /**
     * A transport failure gives no response, so the exception message is the error, or
     * network_error when it has none.
     */
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(null, e.message ?: "network_error") }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body can be read only once, so it is kept as a string for both the error path
            // and parsing; a missing body becomes empty.
            val body = response.body?.string() ?: ""
            // For a non-2xx status, the raw body text becomes the error string, which may be
            // empty.
            if (!response.isSuccessful) {
                GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(null, body) }
                return
            }
            // Gson returns null for an empty body, and the json.get call that follows then throws
            // into the catch below.
            val json = GapporaLiveClient.gson.fromJson(body, JsonObject::class.java)
            // A freshly created space has no conversations yet and the creator is its only member and admin
            val space = ServerSharedSpace(
                id                           = json.get("id")?.asString ?: "",
                name                         = json.get("title")?.asString ?: title,
                description                  = if (json.has("description") && !json.get("description").isJsonNull) json.get("description").asString else description.orEmpty(),
                announcementsConversationId  = if (json.has("announcements_conversation_id") && !json.get("announcements_conversation_id").isJsonNull) json.get("announcements_conversation_id").asString else "",
                groups                       = emptyList(),
                isOwner                      = true,
                totalMembers                 = 1
            )
            // Fields holding an explicit JSON null make asString throw, so only description and
            // the announcements id fall back safely on null.
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(space, null) }
        } catch (e: Exception) {
            // Malformed JSON, a non-object reply or a non-string field all end here as a parse
            // error.
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(null, "Parse error: ${e.message}") }
        }
    }
}
