/*
 * Drives one OkHttp WebSocket for the live client: on open it marks the connection CONNECTED and
 * sends an auth frame carrying the access token, then parses each text frame as JSON and
 * dispatches on its "type" field. Most event types are turned into model objects or fields and
 * handed to notify functions on the main dispatcher through GapporaLiveClient.scope. An
 * "event_result" first completes a pending send callback matched by request_id; with no match, a
 * success promotes the status to AUTHENTICATED, and a failure while still CONNECTED counts as
 * rejected auth and closes the socket. Close and failure callbacks from a socket that is no longer
 * GapporaLiveClient.activeWebSocket are ignored; for the active one they mark it DISCONNECTED, and
 * onClosed and onFailure schedule a reconnect.
 */
package chat.nco.app.data.net

import android.util.Base64
import android.util.Log
import chat.nco.app.MainActivity
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class GapporaLiveSocketListener : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.d("GapporaLiveClient", "WebSocket connected! Sending auth challenge response...")
        // The status must already be CONNECTED before the auth reply arrives, because the
        // event_result branch uses CONNECTED to tell a rejected auth frame from a later failed
        // send.
        GapporaLiveClient._connectionStatus.value = ConnectionStatus.CONNECTED

        // Send auth frame
        val authPayload = JsonObject().apply {
            addProperty("type", "auth")
            // A fresh random request_id is never registered in pendingSendCallbacks, so the
            // server's reply to this frame reaches the handshake branch of "event_result".
            addProperty("request_id", UUID.randomUUID().toString())
            add("data", JsonObject().apply {
                addProperty("access_token", GapporaLiveClient.accessToken)
                addProperty("token", GapporaLiveClient.accessToken)
            })
        }
        webSocket.send(authPayload.toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            // Gson returns null for empty input, which ends handling here; malformed JSON throws
            // instead and is caught at the bottom.
            val json = GapporaLiveClient.gson.fromJson(text, JsonObject::class.java) ?: return
            // A missing type becomes "", which matches no branch, so the frame is ignored.
            val type = json.get("type")?.asString ?: ""

            when (type) {
                "status_posted" -> {
                    // Fields read without takeIf (id, user_id, content_type) throw from asString
                    // on a JSON null and the outer catch drops the whole frame; the takeIf fields
                    // fall back to their defaults instead.
                    val data = json.getAsJsonObject("data") ?: return
                    val status = ServerStatusItem(
                        id = data.get("id")?.asString ?: "",
                        userId = data.get("user_id")?.asString ?: "",
                        username = data.get("username")?.takeIf { !it.isJsonNull }?.asString ?: "User",
                        contentType = data.get("content_type")?.asString ?: "text",
                        caption = data.get("caption")?.takeIf { !it.isJsonNull }?.asString ?: "",
                        mediaUrl = data.get("media_url")?.takeIf { !it.isJsonNull }?.asString ?: "",
                        mediaId = data.get("media_id")?.takeIf { !it.isJsonNull }?.asString,
                        backgroundColor = data.get("background_color")?.takeIf { !it.isJsonNull }?.asString ?: "#059669",
                        privacyScope = data.get("privacy_scope")?.takeIf { !it.isJsonNull }?.asString ?: "all_contacts",
                        createdAt = data.get("created_at")?.takeIf { !it.isJsonNull }?.asString ?: "",
                        expiresAt = data.get("expires_at")?.takeIf { !it.isJsonNull }?.asString ?: "",
                        viewCount = data.get("view_count")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                        false
                    )
                    // Launched on Main so the notify call runs on the main thread rather than
                    // OkHttp's reader thread.
                    GapporaLiveClient.scope.launch(Dispatchers.Main) {
                        notifyStatusPosted(status)
                    }
                }
                "message_status_update" -> {
                    val data = json.getAsJsonObject("data") ?: return
                    val messageId = data.get("message_id")?.asString ?: ""
                    val status = data.get("status")?.asString ?: ""
                    // Updates with no message_id are dropped, while an empty status string is
                    // still passed on.
                    if (messageId.isNotEmpty()) {
                        GapporaLiveClient.scope.launch(Dispatchers.Main) {
                            notifyMessageStatusUpdate(messageId, status)
                        }
                    }
                }
                "deliver_message" -> {
                    val data = json.getAsJsonObject("data") ?: return
                    // With no message_id a random UUID is used, and that same id is the one
                    // acknowledged below.
                    val messageId = data.get("message_id")?.asString ?: UUID.randomUUID().toString()
                    val conversationId = data.get("conversation_id")?.asString ?: ""
                    val senderUserId = data.get("sender_user_id")?.asString ?: ""
                    val senderName = data.get("sender_name")?.asString ?: "Contact"
                    // encrypted_payload wins over ciphertext; with neither, the payload is "".
                    val encryptedPayload = data.get("encrypted_payload")?.asString ?: (data.get("ciphertext")?.asString ?: "")
                    val contentType = data.get("content_type")?.asString ?: "text"
                    val sentAt = data.get("sent_at")?.asString ?: "Just now"

                    // Decode the base64 encoded payload
                    val plaintext = try {
                        // Base64.decode throws IllegalArgumentException on bad input, which keeps
                        // the raw string; an empty payload decodes to "".
                        val decodedBytes = Base64.decode(encryptedPayload, Base64.DEFAULT)
                        String(decodedBytes, Charsets.UTF_8)
                    } catch (e: Exception) {
                        encryptedPayload // Fallback if it's not base64
                    }

                    // launch returns at once, so the ack below is sent without waiting for the
                    // notify call to run.
                    GapporaLiveClient.scope.launch(Dispatchers.Main) {
                        notifyMessageReceived(messageId, conversationId, senderUserId, senderName, plaintext, contentType, sentAt)
                    }

                    // Acknowledge delivery to the server
                    val ackApi = JsonObject().apply {
                        addProperty("type", "ack_delivery")
                        addProperty("request_id", UUID.randomUUID().toString())
                        add("data", JsonObject().apply {
                            addProperty("message_id", messageId)
                            addProperty("status", "delivered")
                        })
                    }
                    webSocket.send(ackApi.toString())
                }
                "channel_post" -> {
                    val data = json.getAsJsonObject("data") ?: return
                    val post = ServerChannelPost(
                        id = data.get("id")?.asString ?: "",
                        channelId = data.get("channel_id")?.asString ?: "",
                        authorUserId = data.get("author_user_id")?.asString ?: "",
                        authorName = data.get("author_name")?.takeIf { !it.isJsonNull }?.asString ?: "Channel Admin",
                        content = data.get("text")?.takeIf { !it.isJsonNull }?.asString ?: data.get("content")?.takeIf { !it.isJsonNull }?.asString ?: "",
                        mediaUrl = data.get("media_url")?.takeIf { !it.isJsonNull }?.asString ?: "",
                        mediaType = data.get("media_type")?.takeIf { !it.isJsonNull }?.asString ?: "",
                        createdAt = data.get("created_at")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    )
                    GapporaLiveClient.scope.launch(Dispatchers.Main) {
                        notifyChannelPostReceived(post)
                    }
                }
                "status_deleted" -> {
                    val data = json.getAsJsonObject("data") ?: return
                    val statusId = data.get("status_id")?.asString ?: ""
                    val userId = data.get("user_id")?.asString ?: ""
                    if (statusId.isNotEmpty()) {
                        GapporaLiveClient.scope.launch(Dispatchers.Main) {
                            notifyStatusDeleted(statusId, userId)
                        }
                    }
                }
                "event_result" -> {
                    val reqId = json.get("request_id")?.asString ?: ""
                    val ok = json.get("ok")?.asBoolean ?: false
                    // remove makes each callback fire at most once; a missing request_id looks up
                    // "".
                    val callback = GapporaLiveClient.pendingSendCallbacks.remove(reqId)
                    if (callback != null) {
                        val data = json.getAsJsonObject("data")
                        val serverId = data?.get("message_id")?.asString
                        GapporaLiveClient.scope.launch(Dispatchers.Main) {
                            // serverId is null when the reply has no data object or no message_id.
                            callback(ok, serverId)
                        }
                        return
                    }
                    // Any successful result with no pending callback sets AUTHENTICATED, not only
                    // the reply to the auth frame.
                    if (ok) {
                        // Handshake is authenticated
                        Log.d("GapporaLiveClient", "WebSocket authenticated and ready for messaging.")
                        GapporaLiveClient._connectionStatus.value = ConnectionStatus.AUTHENTICATED
                        return
                    }
                    // A failed result before authentication means the auth frame was rejected
                    if (GapporaLiveClient._connectionStatus.value == ConnectionStatus.CONNECTED) {
                        val errMsg = json.get("error")?.asString
                        Log.w("GapporaLiveClient", "WebSocket auth rejected: $errMsg")
                        GapporaLiveClient._connectionStatus.value = ConnectionStatus.DISCONNECTED
                        // Set before close() so the flag is already in place when this socket's
                        // onClosing and onClosed run.
                        GapporaLiveClient.isIntentionalClose = true
                        webSocket.close(1000, "auth rejected")
                        GapporaLiveClient.scope.launch(Dispatchers.Main) {
                            MainActivity.handleRevokedAccess(null)
                        }
                    }
                }
                "group_created", "group_updated", "group_deleted" -> {
                    // A missing data object becomes an empty one, so group events are still
                    // delivered.
                    val data = json.getAsJsonObject("data") ?: JsonObject()
                    GapporaLiveClient.scope.launch(Dispatchers.Main) {
                        notifyGroupEvent(type, data)
                    }
                }
                "call_offer", "call_answer", "call_ice_candidate", "call_hangup" -> {
                    val data = json.getAsJsonObject("data") ?: return
                    // Called directly on the OkHttp thread rather than through Main; with no
                    // handler set, call signalling is dropped.
                    GapporaLiveClient.onCallEvent?.invoke(type, data)
                }
            }
        } catch (e: Exception) {
            // Any parse or field-type error drops only this frame; the socket stays open.
            Log.w("GapporaLiveClient", "Error parsing incoming WebSocket frame: ${e.message}")
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // The server's close is answered, so onClosed follows with the reconnect (whose auth tells
        // a revoked session). A socket replaced since (new server URL, new sign-in) must not mark
        // the current one closed.
        webSocket.close(1000, null)
        // The close is answered before the identity check, so a replaced socket still finishes its
        // close handshake without touching the current status.
        if (webSocket !== GapporaLiveClient.activeWebSocket) return
        Log.d("GapporaLiveClient", "WebSocket closing: $code / $reason")
        GapporaLiveClient._connectionStatus.value = ConnectionStatus.DISCONNECTED
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (webSocket !== GapporaLiveClient.activeWebSocket) return
        Log.d("GapporaLiveClient", "WebSocket closed: $code / $reason")
        GapporaLiveClient._connectionStatus.value = ConnectionStatus.DISCONNECTED
        // onClosing already marked the socket DISCONNECTED; the reconnect is scheduled here, once
        // the close has completed.
        GapporaLiveClient.scheduleReconnect()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (webSocket !== GapporaLiveClient.activeWebSocket) return
        Log.w("GapporaLiveClient", "WebSocket failure: ${t.message}")
        GapporaLiveClient._connectionStatus.value = ConnectionStatus.DISCONNECTED
        // OkHttp makes no further listener calls after onFailure, so the reconnect must be
        // scheduled here as well.
        GapporaLiveClient.scheduleReconnect()
    }
}
