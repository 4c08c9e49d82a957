/*
 * Parses one shared space's JSON response into a ServerSharedSpace, including its linked group
 * conversations, and reports the outcome through onComplete. Every path hands its result to
 * GapporaLiveClient.scope on the main dispatcher: a network failure, a non-success status, a parse
 * exception or the parsed space. Failures pass a null space with a message; success passes a null
 * message.
 */
package chat.nco.app.data.net

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FetchSharedSpaceCallback(
    private val onComplete: (ServerSharedSpace?, String?) -> Unit,
    private val spaceId: String,
) : Callback {

    /**
     * The message falls back to "Network error" when the IOException carries none.
     */
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) {
            onComplete(null, e.message ?: "Network error")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read before the status check, and it is read only once here as a string.
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                GapporaLiveClient.scope.launch(Dispatchers.Main) {
                    onComplete(null, "Error: ${response.code}")
                }
                return
            }
            val json = GapporaLiveClient.gson.fromJson(body, JsonObject::class.java)
            // When "id" is absent or JSON null, the spaceId this callback was built with is used
            // instead.
            val id = json.get("id")?.takeIf { !it.isJsonNull }?.asString ?: spaceId
            // "title" wins over "name", so {"name":"Team"} yields "Team" and having neither yields
            // "".
            val name = json.get("title")?.takeIf { !it.isJsonNull }?.asString
                ?: json.get("name")?.takeIf { !it.isJsonNull }?.asString ?: ""
            val description = json.get("description")?.takeIf { !it.isJsonNull }?.asString ?: ""
            val ownerId = json.get("owner_user_id")?.takeIf { !it.isJsonNull }?.asString
                ?: json.get("owner_id")?.takeIf { !it.isJsonNull }?.asString ?: ""
            val isOwner = json.get("is_owner")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
            // A missing member_count counts the space as having one member.
            val memberCount = json.get("member_count")?.takeIf { !it.isJsonNull }?.asInt ?: 1
            val announceId = json.get("announcements_conversation_id")?.takeIf { !it.isJsonNull }?.asString ?: ""

            // Groups may come under "linked_groups" or "groups"
            val groupsArr = json.get("linked_groups")?.takeIf { !it.isJsonNull }?.asJsonArray
                ?: json.get("groups")?.takeIf { !it.isJsonNull }?.asJsonArray ?: JsonArray()
            // Each group element must be a JSON object; any other element makes asJsonObject
            // throw, and the whole space fails as a parse error.
            val groups = mutableListOf<ServerConversation>()
            for (elem in groupsArr) {
                val o = elem.asJsonObject
                val convId = o.get("conversation_id")?.takeIf { !it.isJsonNull }?.asString
                    ?: o.get("id")?.takeIf { !it.isJsonNull }?.asString ?: ""
                val title = o.get("title")?.takeIf { !it.isJsonNull }?.asString ?: "Group"
                val role = o.get("role")?.takeIf { !it.isJsonNull }?.asString ?: "member"
                val mc = o.get("member_count")?.takeIf { !it.isJsonNull }?.asInt ?: 1
                // Groups are built with an empty third argument and a fixed group type and active
                // status; only the id, title, role and count come from the JSON.
                groups.add(ServerConversation(
                    convId, title, "", type = "group", role = role, status = "active", memberCount = mc
                ))
            }

            val space = ServerSharedSpace(
                id = id,
                name = name,
                description = description,
                ownerId = ownerId,
                announcementsConversationId = announceId,
                groups = groups,
                isOwner = isOwner,
                totalMembers = memberCount,
            )
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(space, null) }
        } catch (e: Exception) {
            // Any exception from a type mismatch, such as asInt on non-numeric text, ends here
            // with a "Parse error:" prefix.
            GapporaLiveClient.scope.launch(Dispatchers.Main) {
                onComplete(null, "Parse error: ${e.message}")
            }
        }
    }
}
