/*
 * Parses a channel's posts from a JSON reply shaped like {"posts": [...]} into ServerChannelPost
 * objects and hands the list to onComplete on the main dispatcher. Each path calls onComplete once
 * with a list and an error string. Success passes the parsed list and null. A network failure, a
 * non-2xx status or any exception while reading or parsing passes an empty list and a message.
 * Missing or null fields in a post fall back to defaults instead of failing the batch.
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

class FetchChannelPostsCallback(
    private val onComplete: (List<ServerChannelPost>, String?) -> Unit,
    private val channelId: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(emptyList(), e.message ?: "network_error") }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val root = GapporaLiveClient.gson.fromJson(body, JsonObject::class.java)
                // A missing posts key gives an empty list that is reported as success, while a
                // posts value that is not an array throws and ends in the catch branch.
                val arr = root.getAsJsonArray("posts") ?: JsonArray()
                val list = mutableListOf<ServerChannelPost>()
                for (el in arr) {
                    val it = el.asJsonObject
                    val reactions = mutableMapOf<String, Int>()
                    // A null or absent reactions field leaves the map empty, but a count that is
                    // not numeric throws and discards the whole page, not just this post.
                    it.get("reactions")?.takeUnless { r -> r.isJsonNull }?.asJsonObject?.entrySet()?.forEach { e ->
                        reactions[e.key] = e.value.asInt
                    }
                    list.add(ServerChannelPost(
                        id            = it.get("id")?.takeUnless { i -> i.isJsonNull }?.asString ?: "",
                        channelId     = it.get("channel_id")?.takeUnless { c -> c.isJsonNull }?.asString ?: channelId,
                        authorUserId  = it.get("author_user_id")?.takeUnless { a -> a.isJsonNull }?.asString ?: "",
                        authorName    = it.get("author_name")?.takeUnless { a -> a.isJsonNull }?.asString ?: "Admin",
                        // Falls back to "content" when "text" is missing or null
                        content       = it.get("text")?.takeUnless { t -> t.isJsonNull }?.asString
                                        ?: it.get("content")?.takeUnless { t -> t.isJsonNull }?.asString ?: "",
                        mediaUrl      = it.get("media_url")?.takeUnless { m -> m.isJsonNull }?.asString ?: "",
                        mediaType     = it.get("media_type")?.takeUnless { m -> m.isJsonNull }?.asString ?: "",
                        reactions     = reactions,
                        createdAt     = it.get("created_at")?.takeUnless { c -> c.isJsonNull }?.asString ?: ""
                    ))
                }
                GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(list, null) }
            } else {
                GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(emptyList(), "Error: ${response.code}") }
            }
        } catch (ex: Exception) {
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(emptyList(), "Parse error: ${ex.message}") }
        }
    }
}
