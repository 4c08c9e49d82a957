/*
 * Parses the conversation list from an OkHttp response into ServerConversation objects and passes
 * each outcome to GapporaLiveClient.runOnMain, wrapped in one of four Fetch* objects. Transport
 * failures arrive through onFailure. In onResponse, a non-2xx status, a parsed list, or any
 * exception raised while reading or parsing each choose a different wrapper, so exactly one is
 * posted. onError receives the three failure paths, and onSuccess receives the list in the
 * server's array order.
 */
package chat.nco.app.data.net

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ConversationsCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (List<ServerConversation>) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.runOnMain(FetchConversationsOnFailure(onError, e))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read before the status check, so error responses are drained too. A
            // missing body becomes an empty string, which Gson parses to null, so getAsJsonArray
            // then throws and the parse-error path runs.
            val responseBody = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                GapporaLiveClient.runOnMain(FetchConversationsOnServerError(onError, response))
                return
            }

            val root = GapporaLiveClient.gson.fromJson(responseBody, JsonObject::class.java)
            // A missing "conversations" key gives an empty list and still reports success. A key
            // holding JSON null fails the cast inside getAsJsonArray instead.
            val conversationsArray = root.getAsJsonArray("conversations") ?: JsonArray()
            val conversations = mutableListOf<ServerConversation>()

            for (element in conversationsArray) {
                // A non-object element throws here, which discards the whole list and not just
                // that entry.
                val obj = element.asJsonObject

                val id = obj.get("id")?.asString.orEmpty()
                // Title is read before the id check; a missing or null title
                // falls back to "Direct Chat".
                val title = obj.get("title")?.takeIf { !it.isJsonNull }?.asString ?: "Direct Chat"
                val invitationStatus = obj.get("invitation_status")?.takeIf { !it.isJsonNull }?.asString ?: ""

                // Entries without an id are skipped; their remaining fields are never read
                if (id.isNotEmpty()) {
                    val peerPhone = obj.get("peer_phone")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val peerUserId = obj.get("peer_user_id")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val type = obj.get("type")?.takeIf { !it.isJsonNull }?.asString ?: "direct"
                    val role = obj.get("role")?.takeIf { !it.isJsonNull }?.asString ?: "member"
                    val status = obj.get("status")?.takeIf { !it.isJsonNull }?.asString ?: "active"
                    val description = obj.get("description")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val avatarUrl = obj.get("avatar_url")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val createdBy = obj.get("created_by")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    // If member_count is absent or null it defaults to 1. A non-numeric value
                    // throws, which fails the entire fetch.
                    val memberCount = obj.get("member_count")?.takeIf { !it.isJsonNull }?.asInt ?: 1
                    val lastMessageAt = obj.get("last_message_at")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val createdAt = obj.get("created_at")?.takeIf { !it.isJsonNull }?.asString ?: ""

                    conversations.add(
                        ServerConversation(
                            id = id,
                            title = title,
                            invitationStatus = invitationStatus,
                            peerPhone = peerPhone,
                            peerUserId = peerUserId,
                            type = type,
                            role = role,
                            status = status,
                            description = description,
                            avatarUrl = avatarUrl,
                            createdBy = createdBy,
                            memberCount = memberCount,
                            lastMessageAt = lastMessageAt,
                            createdAt = createdAt
                        )
                    )
                }
            }

            GapporaLiveClient.runOnMain(FetchConversationsOnSuccess(onSuccess, conversations))
        } catch (e: Exception) {
            // This catches everything from reading the body onward, including the
            // NullPointerException from a null root, so onError gets the message.
            GapporaLiveClient.runOnMain(FetchConversationsOnParseError(onError, e))
        }
    }
}
