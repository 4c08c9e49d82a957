/*
 * Handles the HTTP reply to a status-feed request. A transport failure or non-2xx code becomes an
 * onError message; a successful body is parsed into the user's own statuses plus recent, viewed
 * and muted contact groups. Parsing runs on OkHttp's callback thread, and each callback is posted
 * to Dispatchers.Main through GapporaLiveClient.scope. parseGroupList reuses parseStatusList for
 * each group's nested statuses. Any exception while parsing becomes one onError call, with no
 * partial results.
 */
package chat.nco.app.data.net

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FetchStatusesCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (
        myStatuses: List<ServerStatusItem>,
        recentContacts: List<ServerContactStatusGroup>,
        viewedContacts: List<ServerContactStatusGroup>,
        mutedContacts: List<ServerContactStatusGroup>
    ) -> Unit
) : Callback {
    /**
     * IOException covers transport failures such as a timeout or lost connection; a null message
     * falls back to "Network error".
     */
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onError(e.message ?: "Network error") }
    }

    override fun onResponse(call: Call, response: Response) {
        // Only the status code is reported, e.g. a 404 yields "HTTP 404"; the body is closed here
        // because it is never read.
        if (!response.isSuccessful) {
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onError("HTTP ${response.code}") }
            response.close()
            return
        }
        try {
            // string() reads the whole body and closes it. A missing body becomes "", which is not
            // a JSON object and so ends in the catch below.
            val body = response.body?.string() ?: ""
            val root = JsonParser.parseString(body).asJsonObject
            // A missing top-level key makes getAsJsonArray return null, which the parsers turn
            // into an empty list rather than an error.
            val my = parseStatusList(root.getAsJsonArray("my_statuses"))
            val recent = parseGroupList(root.getAsJsonArray("recent_updates"))
            val viewed = parseGroupList(root.getAsJsonArray("viewed_updates"))
            val muted = parseGroupList(root.getAsJsonArray("muted_updates"))
            // All four lists are built before posting, so callers get either every list or an
            // onError call.
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onSuccess(my, recent, viewed, muted) }
        } catch (e: Exception) {
            // Catches malformed JSON and wrong element types, e.g. a string inside my_statuses
            // makes asJsonObject throw and rejects the whole response.
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onError("Parse error: ${e.message}") }
        }
    }

    private fun parseStatusList(arr: JsonArray?): List<ServerStatusItem> {
        if (arr == null) return emptyList()
        return arr.mapNotNull { el ->
            val o = el.asJsonObject
            // Entries without an id are skipped
            val id = o.get("id")?.asString ?: return@mapNotNull null
            val userId = o.get("user_id")?.asString ?: ""
            val username = o.get("username")?.takeIf { !it.isJsonNull }?.asString ?: "User"
            val contentType = o.get("content_type")?.asString ?: "text"
            val caption = o.get("caption")?.takeIf { !it.isJsonNull }?.asString ?: ""
            val mediaUrl = o.get("media_url")?.takeIf { !it.isJsonNull }?.asString ?: ""
            // mediaId stays null when absent or JSON null, while the other strings fall back to
            // defaults.
            val mediaId = o.get("media_id")?.takeIf { !it.isJsonNull }?.asString
            // An absent or null background_color becomes "#059669", and privacy_scope becomes
            // "all_contacts".
            val backgroundColor = o.get("background_color")?.takeIf { !it.isJsonNull }?.asString ?: "#059669"
            val privacyScope = o.get("privacy_scope")?.takeIf { !it.isJsonNull }?.asString ?: "all_contacts"
            val createdAt = o.get("created_at")?.takeIf { !it.isJsonNull }?.asString ?: ""
            val expiresAt = o.get("expires_at")?.takeIf { !it.isJsonNull }?.asString ?: ""
            // An absent or null view_count counts as 0, and has_viewed counts as false.
            val viewCount = o.get("view_count")?.takeIf { !it.isJsonNull }?.asInt ?: 0
            val hasViewed = o.get("has_viewed")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
            ServerStatusItem(
                id, userId, username, contentType, caption, mediaUrl, mediaId,
                backgroundColor, privacyScope, createdAt, expiresAt, viewCount, hasViewed
            )
        }
    }

    private fun parseGroupList(arr: JsonArray?): List<ServerContactStatusGroup> {
        if (arr == null) return emptyList()
        return arr.mapNotNull { el ->
            val o = el.asJsonObject
            // Groups without a user id are skipped
            val userId = o.get("user_id")?.asString ?: return@mapNotNull null
            val username = o.get("username")?.takeIf { !it.isJsonNull }?.asString ?: "User"
            val hasUnseen = o.get("has_unseen")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
            val isMuted = o.get("is_muted")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
            // Absent or null statuses passes null down, so the group gets an empty statuses list.
            val statusesArr = o.get("statuses")?.takeIf { !it.isJsonNull }?.asJsonArray
            val statuses = parseStatusList(statusesArr)
            val lastUpdate = o.get("last_update")?.takeIf { !it.isJsonNull }?.asString ?: ""
            ServerContactStatusGroup(userId, username, hasUnseen, isMuted, statuses, lastUpdate)
        }
    }
}
