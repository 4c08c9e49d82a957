/*
 * Turns the reply to a channel post request into a ServerChannelPost or an error. A transport
 * failure, a non-2xx status and an unparsable body each go to their own handler, along with
 * onComplete. Every outcome is launched on Dispatchers.Main through GapporaLiveClient.scope.
 */
package chat.nco.app.data.net

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

// ── Channel: create post ──────────────────────────────────────────────────────

internal class ChannelPostCallback(
    private val onComplete: (ServerChannelPost?, String?) -> Unit,
    private val channelId: String,
    private val content: String,
    private val mediaUrl: String,
    private val mediaType: String,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { createChannelPostFailure(onComplete, e) }
    }
    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read once, before the status check, so the error path can pass the raw
            // text on. A missing body becomes an empty string.
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                GapporaLiveClient.scope.launch(Dispatchers.Main) { createChannelPostError(onComplete, body) }
                return
            }
            // Gson returns null for an empty body, so the field reads below then throw and the
            // catch reports a parse error.
            val obj = GapporaLiveClient.gson.fromJson(body, JsonObject::class.java)
            // Each field treats an absent key and a JSON null the same way. It falls back to the
            // request's own value where one exists, otherwise to a fixed default. For example,
            // {"id":"p1","text":null,"content":"hi"} yields content "hi", and with neither key the
            // submitted content is kept.
            val post = ServerChannelPost(
                id           = obj.get("id")?.takeUnless { it.isJsonNull }?.asString ?: "",
                channelId    = obj.get("channel_id")?.takeUnless { it.isJsonNull }?.asString ?: channelId,
                authorUserId = obj.get("author_user_id")?.takeUnless { it.isJsonNull }?.asString ?: "",
                authorName   = obj.get("author_name")?.takeUnless { it.isJsonNull }?.asString ?: "Admin",
                content      = obj.get("text")?.takeUnless { it.isJsonNull }?.asString
                                  ?: obj.get("content")?.takeUnless { it.isJsonNull }?.asString
                                  ?: content,
                mediaUrl     = obj.get("media_url")?.takeUnless { it.isJsonNull }?.asString ?: mediaUrl,
                mediaType    = obj.get("media_type")?.takeUnless { it.isJsonNull }?.asString ?: mediaType,
                createdAt    = obj.get("created_at")?.takeUnless { it.isJsonNull }?.asString ?: "",
            )
            GapporaLiveClient.scope.launch(Dispatchers.Main) { createChannelPostSuccess(onComplete, post) }
        } catch (e: Exception) {
            GapporaLiveClient.scope.launch(Dispatchers.Main) { createChannelPostParseError(onComplete, e) }
        }
    }
}
