/*
 * Turns an OkHttp channel-list response into ServerChannel objects and delivers the outcome to
 * onComplete on the main dispatcher through GapporaLiveClient.scope. Network failures,
 * unsuccessful statuses and parse exceptions each report an empty list with a message, while
 * success reports the parsed list with a null message.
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

/**
 * OkHttp callback for [GapporaLiveClient.fetchChannels].
 *
 * Results are delivered to [onComplete] on the main dispatcher.
 */
internal class FetchChannelsCallback(
    private val onComplete: (List<ServerChannel>, String?) -> Unit
) : Callback {

    /**
     * The exception message becomes the error text, falling back to network_error when it is null.
     */
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) {
            onComplete(emptyList(), e.message ?: "network_error")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read before the status check, and a missing body becomes an empty
            // string.
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                GapporaLiveClient.scope.launch(Dispatchers.Main) {
                    onComplete(emptyList(), "Server error: ${response.code}")
                }
                return
            }
            val json     = GapporaLiveClient.gson.fromJson(body, JsonObject::class.java)
            // A missing channels key yields an empty list rather than an error.
            val arr      = json.getAsJsonArray("channels") ?: JsonArray()
            // Every element must be an object. id, name and handle have no JSON-null guard, so a
            // null in any of them throws and the whole batch fails as a parse error.
            val channels = arr.map { it.asJsonObject }.map { obj ->
                ServerChannel(
                    id             = obj.get("id")?.asString ?: "",
                    name           = obj.get("name")?.asString ?: "",
                    handle         = obj.get("handle")?.asString ?: "",
                    description    = obj.get("description")?.takeUnless { it.isJsonNull }?.asString ?: "",
                    avatarUrl      = obj.get("avatar_url")?.takeUnless { it.isJsonNull }?.asString ?: "",
                    createdBy      = obj.get("created_by")?.takeUnless { it.isJsonNull }?.asString ?: "",
                    followersCount = obj.get("followers_count")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
                    isFollowing    = obj.get("is_following")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
                    // Use is_owner when present, otherwise fall back to is_admin.
                    isAdmin        = obj.get("is_owner")?.takeUnless { it.isJsonNull }?.asBoolean
                                        ?: obj.get("is_admin")?.takeUnless { it.isJsonNull }?.asBoolean
                                        ?: false,
                    createdAt      = obj.get("created_at")?.takeUnless { it.isJsonNull }?.asString ?: ""
                )
            }
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(channels, null) }
        } catch (e: Exception) {
            // Any exception thrown while parsing discards all channels and reports the message
            // with a Parse error prefix.
            GapporaLiveClient.scope.launch(Dispatchers.Main) {
                onComplete(emptyList(), "Parse error: ${e.message}")
            }
        }
    }
}
