/*
 * The WebSocket half of the stand-in live server (see StandInServer.kt), for development and tests.
 *
 * Speaks the protocol the app's GapporaLiveSocketListener reads and GapporaLiveClient and
 * CallManager send: in-band `auth`, `send_message` relayed as `deliver_message` with
 * `event_result` acks, `ack_delivery` turned into `message_status_update` for the sender, call
 * frames relayed between the two ends, and status, channel and group events pushed to the users
 * they concern. Frames for a user who is offline wait in that user's outbox until the next
 * successful `auth`; call frames do not wait.
 */
package chat.nco.stubs.server

import chat.nco.stubs.server.StandInServer.Companion.newId
import chat.nco.stubs.server.StandInServer.Companion.obj
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.utf8Size

internal class LiveRelay(private val srv: StandInServer) {
    inner class Session : WebSocketListener() {
        var socket: WebSocket? = null
        var userId: String? = null
        var token: String = ""

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = try {
                JsonParser.parseString(text).asJsonObject
            } catch (e: Exception) {
                return
            }
            synchronized(srv.lock) { onFrame(this, webSocket, frame) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave(this)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(this)
    }

    private val sessions = HashMap<String, MutableSet<Session>>()
    private val outbox = HashMap<String, MutableList<JsonObject>>()

    fun newSession(): WebSocketListener = Session()

    fun isOnline(userId: String) = sessions[userId]?.isNotEmpty() == true

    private fun leave(s: Session) = synchronized(srv.lock) {
        s.userId?.let { uid ->
            sessions[uid]?.remove(s)
            srv.users[uid]?.lastSeen = StandInServer.now()
        }
        s.userId = null
    }

    fun closeAll() = synchronized(srv.lock) {
        sessions.values.flatten().forEach { it.socket?.close(1001, "server stopping") }
        sessions.clear()
    }

    /** A revoked token ends its sockets; the client's reconnect then fails auth and signs out. */
    fun dropToken(token: String) {
        sessions.values.flatten().filter { it.token == token }.forEach {
            it.socket?.close(1008, "signed out")
            leave(it)
        }
    }

    private fun frame(type: String, data: JsonObject) = obj("type" to type, "data" to data)

    private fun result(requestId: String, ok: Boolean, error: String? = null, data: JsonObject? = null) =
        obj("type" to "event_result", "request_id" to requestId, "ok" to ok, "error" to error, "data" to (data ?: JsonObject()))

    private fun sockets(userId: String) = sessions[userId].orEmpty().mapNotNull { it.socket }

    /** OkHttp closes a socket whose unsent bytes would pass 16 MiB, so a frame goes only where it fits. */
    private fun fits(ws: WebSocket, text: String) = ws.queueSize() + text.utf8Size() <= MAX_QUEUED

    /** Sends at once to every socket of the user that has room (call media); returns false when none took it. */
    private fun push(userId: String, frame: JsonObject): Boolean {
        val text = frame.toString()
        return sockets(userId).filter { fits(it, text) && it.send(text) }.isNotEmpty()
    }

    /** Frames that must arrive, in order: they wait in the outbox until the user is connected and has room. */
    private fun pushOrQueue(userId: String, frame: JsonObject) {
        outbox.getOrPut(userId) { mutableListOf() }.add(frame)
        flush(userId)
    }

    /** Sends what waits for the user while it fits; called again on the user's next frame (e.g. its delivery ack). */
    private fun flush(userId: String) {
        val box = outbox[userId] ?: return
        val open = sockets(userId).ifEmpty { return }
        while (box.isNotEmpty()) {
            val text = box.first().toString()
            if (!open.all { fits(it, text) }) break
            open.forEach { it.send(text) }
            box.removeAt(0)
        }
        if (box.isEmpty()) outbox.remove(userId)
    }

    private fun onFrame(s: Session, ws: WebSocket, f: JsonObject) {
        val type = f.get("type")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val requestId = f.get("request_id")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val data = f.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        fun str(key: String) = data.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()

        if (type == "auth") {
            val token = str("access_token").ifEmpty { str("token") }
            val userId = srv.tokens[token]?.first
            if (userId == null) {
                ws.send(result(requestId, false, "invalid_token").toString())
                return
            }
            s.userId?.let { sessions[it]?.remove(s) }
            s.userId = userId
            s.token = token
            sessions.getOrPut(userId) { mutableSetOf() }.add(s)
            ws.send(result(requestId, true).toString())
            flush(userId)
            return
        }
        val me = s.userId?.takeIf { srv.tokens[s.token]?.first == it }
        if (me == null) {
            ws.send(result(requestId, false, "not_authenticated").toString())
            return
        }
        when (type) {
            "send_message" -> sendMessage(me, ws, requestId, data)
            "ack_delivery" -> ackDelivery(me, str("message_id"), str("status").ifEmpty { "delivered" })
            "call_offer", "call_answer", "call_ice_candidate", "call_hangup" -> relayCall(me, type, data)
        }
        flush(me)
    }

    private fun sendMessage(me: String, ws: WebSocket, requestId: String, data: JsonObject) {
        fun str(key: String) = data.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        val conv = srv.conversations[str("conversation_id")]
        val refusal = when {
            conv == null -> "conversation_not_found"
            !srv.isMember(conv, me) -> "not_member"
            conv.type == "broadcast" && conv.members[me]?.role != "admin" -> "not_admin"
            str("encrypted_payload").isEmpty() -> "empty_payload"
            else -> null
        }
        if (refusal != null) {
            ws.send(result(requestId, false, refusal).toString())
            return
        }
        conv!!
        val key = str("idempotency_key")
        val earlier = srv.messages[key]
        if (earlier != null && earlier.senderId == me && earlier.conversationId == conv.id) {
            // A resend of a message already taken: acknowledge again, deliver nothing twice.
            ws.send(result(requestId, true, data = obj("message_id" to earlier.id)).toString())
            return
        }
        val id = key.takeIf { it.isNotEmpty() && earlier == null } ?: newId()
        val m = StandInServer.Message(id, conv.id, me, key, str("content_type").ifEmpty { "text" }, str("encrypted_payload"))
        val sender = srv.users[me]
        conv.members.keys.filter { it != me && srv.users[it]?.blocked?.contains(me) != true }
            .forEach { m.deliveries[it] = StandInServer.Delivery("sent") }
        val deliver = frame("deliver_message", obj(
            "message_id" to m.id, "conversation_id" to conv.id, "sender_user_id" to me,
            "sender_name" to (sender?.username ?: ""), "encrypted_payload" to m.payload,
            "content_type" to m.contentType, "sent_at" to m.sentAt,
        ))
        if (deliver.toString().utf8Size() > MAX_QUEUED) {
            ws.send(result(requestId, false, "too_large").toString())
            return
        }
        srv.messages[m.id] = m
        conv.lastMessageAt = m.sentAt
        ws.send(result(requestId, true, data = obj("message_id" to m.id)).toString())
        m.deliveries.keys.forEach { pushOrQueue(it, deliver) }
    }

    private val rank = mapOf("sent" to 0, "delivered" to 1, "read" to 2)

    private fun ackDelivery(me: String, messageId: String, status: String) {
        val m = srv.messages[messageId] ?: return
        val d = m.deliveries[me] ?: return
        if ((rank[status] ?: return) <= (rank[d.status] ?: 0)) return
        d.status = status
        d.updatedAt = StandInServer.now()
        pushOrQueue(m.senderId, frame("message_status_update", obj("message_id" to m.id, "status" to status)))
    }

    private fun relayCall(me: String, type: String, data: JsonObject) {
        val to = data.get("recipient_id")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val sender = srv.users[me] ?: return
        if (to !in srv.users || to == me) return
        val out = data.deepCopy().apply {
            addProperty("sender_id", me)
            if (type == "call_offer") {
                addProperty("caller_id", me)
                addProperty("caller_username", sender.username)
            }
        }
        val blocked = srv.users[to]!!.blocked.contains(me)
        if ((blocked || !push(to, frame(type, out))) && type == "call_offer") {
            push(me, frame("call_hangup", obj("sender_id" to to, "recipient_id" to me, "reason" to "no_answer")))
        }
    }

    // ------------------------------------------------------------------ events from REST

    fun statusPosted(s: StandInServer.Status) {
        srv.audience(s).forEach { pushOrQueue(it, frame("status_posted", srv.statusJson(s, it))) }
    }

    fun statusDeleted(s: StandInServer.Status, audience: Set<String>) {
        audience.forEach { pushOrQueue(it, frame("status_deleted", obj("status_id" to s.id, "user_id" to s.userId))) }
    }

    fun channelPost(p: StandInServer.Post, followers: Set<String>) {
        followers.forEach { pushOrQueue(it, frame("channel_post", srv.postJson(p))) }
    }

    fun groupEvent(type: String, conv: StandInServer.Conversation, members: Set<String>) {
        members.forEach { pushOrQueue(it, frame(type, srv.conversationJson(conv, it))) }
    }

    private companion object {
        const val MAX_QUEUED = 16L * 1024 * 1024
    }
}
