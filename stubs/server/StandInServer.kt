/*
 * Stand-in for NCO Chat's live server, for development and tests.
 *
 * The real server is not part of the project, so this one is written from the client's own calls
 * (GapporaLiveClient's REST paths and WebSocket frames, MediaHelper's downloads). It keeps
 * everything in memory and computes every answer from what the clients sent: accounts, OTP
 * sign-in, tokens, chats, groups, channels, communities, statuses, media and the live relay.
 * The SMS step is replaced by returning the issued code in `dev_code`, the field the app shows
 * as its development hint; only that code verifies.
 *
 * Start: see main() (`--port 8080`, binds 127.0.0.1).
 */
package chat.nco.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StandInServer {
    internal class User(
        val id: String,
        var username: String,
        var phone: String,
        var carrier: String = "",
        var language: String = "",
        var deviceId: String = "",
        var deviceModel: String = "",
        var nearby: Boolean = false,
        var lastSeen: String = now(),
        val blocked: MutableSet<String> = mutableSetOf(),
        val mutedStatusOf: MutableSet<String> = mutableSetOf(),
        val matchedIds: MutableSet<String> = mutableSetOf(),
    )

    internal class Member(var role: String, val joinedAt: String = now())

    internal class Conversation(
        val id: String,
        val type: String,
        var title: String,
        var description: String = "",
        var avatarUrl: String = "",
        val createdBy: String,
        val createdAt: String = now(),
        val members: LinkedHashMap<String, Member> = LinkedHashMap(),
        var invitationStatus: String = "",
        val contactNames: MutableMap<String, String> = mutableMapOf(),
        var lastMessageAt: String = "",
    )

    internal class Delivery(var status: String, var updatedAt: String = now())

    internal class Message(
        val id: String,
        val conversationId: String,
        val senderId: String,
        val idempotencyKey: String,
        val contentType: String,
        val payload: String,
        val sentAt: String = now(),
        val deliveries: LinkedHashMap<String, Delivery> = LinkedHashMap(),
    )

    internal class Invitation(
        val id: String, val senderId: String, val recipientId: String, val conversationId: String,
        var status: String = "pending", val message: String = "", val createdAt: String = now(),
    )

    internal class Channel(
        val id: String, var name: String, val handle: String, var description: String,
        val createdBy: String, val createdAt: String = now(), val followers: MutableSet<String> = mutableSetOf(),
    )

    internal class Post(
        val id: String, val channelId: String, val authorId: String, val content: String,
        val mediaUrl: String, val mediaType: String, val createdAt: String = now(),
        val reactions: MutableMap<String, String> = mutableMapOf(),
    )

    internal class Space(
        val id: String, val kind: String, var title: String, var description: String, val ownerId: String,
        val announcementsId: String, val members: MutableSet<String> = mutableSetOf(),
        val groupIds: MutableList<String> = mutableListOf(),
    )

    internal class Status(
        val id: String, val userId: String, val contentType: String, val caption: String,
        val mediaUrl: String, val mediaId: String, val backgroundColor: String, val privacyScope: String,
        val excluded: Set<String>, val included: Set<String>,
        val createdAt: Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS),
        val seenBy: MutableSet<String> = mutableSetOf(),
        val viewers: LinkedHashMap<String, String> = LinkedHashMap(),
    ) {
        val expiresAt: Instant get() = createdAt.plus(24, ChronoUnit.HOURS)
    }

    internal class Media(val id: String, val ownerId: String, val name: String, val mime: String, val bytes: ByteArray)

    internal class Otp(val code: String, val expiresAt: Long)

    /** One guard for all state: REST handlers and socket frames run on the server's own threads. */
    internal val lock = Any()
    internal val users = LinkedHashMap<String, User>()
    internal val tokens = HashMap<String, Pair<String, String>>() // token -> (userId, deviceId)
    private val otps = HashMap<String, Otp>()
    private val devices = HashMap<String, String>() // fingerprint or model key -> device id
    internal val conversations = LinkedHashMap<String, Conversation>()
    internal val messages = LinkedHashMap<String, Message>()
    private val invitations = LinkedHashMap<String, Invitation>()
    private val channels = LinkedHashMap<String, Channel>()
    private val posts = LinkedHashMap<String, Post>()
    private val spaces = LinkedHashMap<String, Space>()
    internal val statuses = LinkedHashMap<String, Status>()
    private val media = HashMap<String, Media>()
    private val random = SecureRandom()

    internal val live = LiveRelay(this)
    private val server = MockWebServer()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); nothing here reads them back.
                while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                return try {
                    handle(request)
                } catch (e: BadRequest) {
                    error(400, "bad_request", e.message ?: "bad request")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() {
        live.closeAll()
        server.shutdown()
    }

    // ------------------------------------------------------------------ routing

    private class BadRequest(message: String) : Exception(message)

    internal class Call(val request: RecordedRequest, val user: User?, val token: String) {
        val me: User get() = user!!
        val query: Map<String, String> = request.requestUrl?.let { u ->
            u.queryParameterNames.associateWith { u.queryParameter(it).orEmpty() }
        } ?: emptyMap()
        val json: JsonObject by lazy {
            val text = request.body.clone().readUtf8()
            if (text.isBlank()) JsonObject() else try {
                JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
                    ?: throw BadRequest("body must be a JSON object")
            } catch (e: com.google.gson.JsonParseException) {
                throw BadRequest("invalid JSON")
            }
        }

        fun str(key: String): String = json.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        fun strings(key: String): List<String> =
            json.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e ->
                e.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
            } ?: emptyList()
    }

    private class Route(val method: String, pattern: String, val open: Boolean, val handler: (Call, List<String>) -> MockResponse) {
        val parts = pattern.trim('/').split('/')
        fun match(method: String, segs: List<String>): List<String>? {
            if (method != this.method || segs.size != parts.size) return null
            val args = ArrayList<String>()
            for (i in parts.indices) {
                if (parts[i].startsWith("{")) args.add(segs[i]) else if (parts[i] != segs[i]) return null
            }
            return args
        }
    }

    private val routes = listOf(
        Route("POST", "/api/mobile/register", true) { c, _ -> register(c) },
        Route("POST", "/api/auth/otp/request", true) { c, _ -> requestOtp(c) },
        Route("POST", "/api/auth/otp/verify", true) { c, _ -> verifyOtp(c) },
        Route("POST", "/api/auth/logout", false) { c, _ -> logout(c) },
        Route("GET", "/api/users/search", false) { c, _ -> searchUsers(c) },
        Route("POST", "/api/users/{id}/block", false) { c, a -> block(c, a[0], true) },
        Route("DELETE", "/api/users/{id}/block", false) { c, a -> block(c, a[0], false) },
        Route("PUT", "/api/me/profile", false) { c, _ -> updateProfile(c) },
        Route("PUT", "/api/me/nearby", false) { c, _ -> setNearby(c) },
        Route("GET", "/api/nearby/devices", false) { c, _ -> nearbyDevices(c) },
        Route("POST", "/api/nearby/resolve", false) { c, _ -> resolveNearby(c) },
        Route("POST", "/api/contacts/match", false) { c, _ -> matchContacts(c) },
        Route("POST", "/api/conversations/direct", false) { c, _ -> directChat(c) },
        Route("GET", "/api/invitations", false) { c, _ -> listInvitations(c) },
        Route("POST", "/api/invitations/{id}/respond", false) { c, a -> respondInvitation(c, a[0]) },
        Route("GET", "/api/conversations", false) { c, _ -> listConversations(c) },
        Route("POST", "/api/conversations", false) { c, _ -> createGroup(c) },
        Route("GET", "/api/conversations/{id}", false) { c, a -> groupDetails(c, a[0]) },
        Route("PUT", "/api/conversations/{id}", false) { c, a -> updateGroup(c, a[0]) },
        Route("DELETE", "/api/conversations/{id}", false) { c, a -> deleteGroup(c, a[0]) },
        Route("POST", "/api/conversations/{id}/members", false) { c, a -> addMembers(c, a[0]) },
        Route("DELETE", "/api/conversations/{id}/members/{uid}", false) { c, a -> removeMember(c, a[0], a[1]) },
        Route("PUT", "/api/conversations/{id}/members/{uid}/role", false) { c, a -> setRole(c, a[0], a[1]) },
        Route("DELETE", "/api/conversations/{id}/membership", false) { c, a -> leaveGroup(c, a[0]) },
        Route("POST", "/api/conversations/{id}/join", false) { c, a -> joinGroup(c, a[0]) },
        Route("GET", "/api/conversations/{id}/messages/{mid}/deliveries", false) { c, a -> deliveries(c, a[0], a[1]) },
        Route("POST", "/api/channels", false) { c, _ -> createChannel(c) },
        Route("GET", "/api/channels", false) { c, _ -> listChannels(c) },
        Route("POST", "/api/channels/{id}/follow", false) { c, a -> follow(c, a[0], true) },
        Route("DELETE", "/api/channels/{id}/follow", false) { c, a -> follow(c, a[0], false) },
        Route("GET", "/api/channels/{id}/posts", false) { c, a -> listPosts(c, a[0]) },
        Route("POST", "/api/channels/{id}/posts", false) { c, a -> createPost(c, a[0]) },
        Route("POST", "/api/channels/{id}/posts/{pid}/reactions", false) { c, a -> react(c, a[0], a[1]) },
        Route("POST", "/api/spaces", false) { c, _ -> createSpace(c) },
        Route("GET", "/api/spaces", false) { c, _ -> listSpaces(c) },
        Route("GET", "/api/spaces/{id}", false) { c, a -> getSpace(c, a[0]) },
        Route("POST", "/api/spaces/{id}/groups", false) { c, a -> addSpaceGroup(c, a[0]) },
        Route("DELETE", "/api/spaces/{id}/groups/{cid}", false) { c, a -> removeSpaceGroup(c, a[0], a[1]) },
        Route("POST", "/api/spaces/{id}/join-group/{cid}", false) { c, a -> joinSpaceGroup(c, a[0], a[1]) },
        Route("GET", "/api/statuses", false) { c, _ -> listStatuses(c) },
        Route("POST", "/api/statuses", false) { c, _ -> createStatus(c) },
        Route("POST", "/api/statuses/mute/{uid}", false) { c, a -> muteStatus(c, a[0], true) },
        Route("DELETE", "/api/statuses/mute/{uid}", false) { c, a -> muteStatus(c, a[0], false) },
        Route("POST", "/api/statuses/{id}/view", false) { c, a -> viewStatus(c, a[0]) },
        Route("GET", "/api/statuses/{id}/viewers", false) { c, a -> statusViewers(c, a[0]) },
        Route("DELETE", "/api/statuses/{id}", false) { c, a -> deleteStatus(c, a[0]) },
        Route("POST", "/api/media/upload", false) { c, _ -> upload(c) },
        Route("GET", "/api/media/{id}", false) { c, a -> download(a[0]) },
        Route("GET", "/api/v1/media/by-key/{id}", false) { c, a -> download(a[0]) },
    )

    private fun handle(request: RecordedRequest): MockResponse {
        val method = request.method.orEmpty().uppercase()
        if (request.getHeader("Upgrade")?.equals("websocket", ignoreCase = true) == true) {
            // The socket authenticates in-band with its first frame, on whatever path the client uses.
            return MockResponse().withWebSocketUpgrade(live.newSession())
        }
        val segs = (request.requestUrl?.encodedPath ?: request.path.orEmpty().substringBefore('?'))
            .trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        var pathKnown = false
        for (route in routes) {
            if (route.parts.size == segs.size && route.match(route.method, segs) != null) pathKnown = true
            val args = route.match(method, segs) ?: continue
            synchronized(lock) {
                if (route.open) return route.handler(Call(request, null, ""), args)
                val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer").trim()
                val user = tokens[token]?.let { users[it.first] }
                    ?: return error(401, "unauthorized", "missing or invalid access token")
                user.lastSeen = now()
                return route.handler(Call(request, user, token), args)
            }
        }
        return if (pathKnown) error(405, "method_not_allowed", "$method not allowed here")
        else error(404, "not_found", "no such endpoint")
    }

    // ------------------------------------------------------------------ accounts and sign-in

    private fun phoneKey(phone: String) = phone.filter { it.isDigit() }.takeLast(10)

    internal fun userByPhone(phone: String): User? =
        phoneKey(phone).takeIf { it.isNotEmpty() }?.let { k -> users.values.firstOrNull { phoneKey(it.phone) == k } }

    private fun deviceFor(c: Call, userId: String): String {
        val key = userId + "|" + c.str("device_fingerprint").ifEmpty { c.str("device_model") + "|" + c.str("sim_slot") }
        return devices.getOrPut(key) { newId() }
    }

    /** Creates the account for a phone number or updates the one it has, then issues a token for this device. */
    private fun signIn(c: Call): MockResponse {
        val phone = c.str("phone_number")
        val user = userByPhone(phone) ?: User(newId(), c.str("username").ifEmpty { "User ${phoneKey(phone).takeLast(4)}" }, phone)
            .also { users[it.id] = it }
        if (c.str("username").isNotEmpty()) user.username = c.str("username")
        if (c.str("carrier").isNotEmpty()) user.carrier = c.str("carrier")
        if (c.str("preferred_language").isNotEmpty()) user.language = c.str("preferred_language").lowercase()
        user.deviceId = deviceFor(c, user.id)
        if (c.str("device_model").isNotEmpty()) user.deviceModel = c.str("device_model")
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user.id to user.deviceId
        return ok(obj("device_id" to user.deviceId, "user_id" to user.id, "access_token" to token,
            "username" to user.username, "phone_number" to user.phone))
    }

    private fun register(c: Call): MockResponse {
        if (phoneKey(c.str("phone_number")).length < 7) return error(400, "invalid_phone", "phone_number is required")
        return signIn(c)
    }

    private fun requestOtp(c: Call): MockResponse {
        val key = phoneKey(c.str("phone_number"))
        if (key.length < 7) return error(400, "invalid_phone", "phone_number is required")
        val code = "%06d".format(random.nextInt(1_000_000))
        otps[key] = Otp(code, System.currentTimeMillis() + OTP_TTL_SECONDS * 1000L)
        return ok(obj("status" to "sent", "expires_in_seconds" to OTP_TTL_SECONDS, "dev_code" to code))
    }

    private fun verifyOtp(c: Call): MockResponse {
        val key = phoneKey(c.str("phone_number"))
        val otp = otps[key] ?: return error(400, "otp_not_requested", "request a code for this number first")
        if (System.currentTimeMillis() > otp.expiresAt) {
            otps.remove(key)
            return error(410, "otp_expired", "the code has expired; request a new one")
        }
        if (c.str("otp") != otp.code) return error(401, "invalid_otp", "the code does not match")
        otps.remove(key)
        return signIn(c)
    }

    private fun logout(c: Call): MockResponse {
        tokens.remove(c.token)
        live.dropToken(c.token)
        return ok(obj("status" to "logged_out"))
    }

    internal fun userJson(u: User) = obj(
        "id" to u.id, "user_id" to u.id, "username" to u.username, "display_name" to u.username,
        "phone_number" to u.phone, "carrier" to u.carrier, "avatar_url" to "", "device_id" to u.deviceId,
        "is_online" to live.isOnline(u.id), "last_seen" to u.lastSeen, "account_category" to "personal",
        "preferred_language" to u.language,
    )

    private fun searchUsers(c: Call): MockResponse {
        val q = c.query["q"].orEmpty().trim().lowercase()
        val digits = q.filter { it.isDigit() }
        val found = users.values.filter { u ->
            u.id != c.me.id && c.me.id !in u.blocked && (q.isEmpty() ||
                u.username.lowercase().contains(q) || (digits.length >= 3 && u.phone.filter { it.isDigit() }.contains(digits)))
        }
        return ok(obj("users" to found.map { userJson(it) }))
    }

    private fun block(c: Call, userId: String, on: Boolean): MockResponse {
        val target = users[userId] ?: return error(404, "user_not_found", "no user $userId")
        if (target.id == c.me.id) return error(400, "invalid_target", "you cannot block yourself")
        if (on) c.me.blocked.add(target.id) else c.me.blocked.remove(target.id)
        return ok(obj("user_id" to target.id, "blocked" to on))
    }

    private fun updateProfile(c: Call): MockResponse {
        val phone = c.str("phone_number")
        if (phone.isNotEmpty()) {
            val owner = userByPhone(phone)
            // The client reads the code from error.message and words the conflict itself.
            if (owner != null && owner.id != c.me.id) return error(409, "phone_number_in_use", "phone_number_in_use")
            c.me.phone = phone
        }
        if (c.str("username").isNotEmpty()) c.me.username = c.str("username")
        if (c.str("carrier").isNotEmpty()) c.me.carrier = c.str("carrier")
        if (c.str("preferred_language").isNotEmpty()) c.me.language = c.str("preferred_language").lowercase()
        return ok(obj("user" to userJson(c.me)))
    }

    private fun setNearby(c: Call): MockResponse {
        val enabled = c.json.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean
            ?: return error(400, "invalid_body", "enabled (boolean) is required")
        c.me.nearby = enabled
        return ok(obj("enabled" to enabled))
    }

    /** The BLE beacon token the app derives from a user id: first 8 bytes of SHA-256, lowercase hex. */
    internal fun matchToken(userId: String) = MessageDigest.getInstance("SHA-256")
        .digest(userId.toByteArray(Charsets.UTF_8)).take(8).joinToString("") { "%02x".format(it) }

    private fun deviceJson(u: User) = obj(
        "device_id" to u.deviceId, "user_id" to u.id, "username" to u.username, "phone_number" to u.phone,
        "carrier" to u.carrier, "device_model" to u.deviceModel, "transport" to "internet",
        "avatar_url" to "", "category" to "personal", "online_status" to if (live.isOnline(u.id)) "online" else "offline",
        "last_seen" to u.lastSeen, "match_token" to matchToken(u.id), "rssi" to null, "bluetooth_device" to "",
    )

    /** Discoverable people: others who turned nearby discovery on and neither side has blocked. */
    private fun discoverable(me: User) = users.values.filter {
        it.id != me.id && it.nearby && it.id !in me.blocked && me.id !in it.blocked
    }

    private fun nearbyDevices(c: Call): MockResponse {
        if (!c.me.nearby) return ok(obj("devices" to JsonArray()))
        return ok(obj("devices" to discoverable(c.me).map { deviceJson(it) }))
    }

    private fun resolveNearby(c: Call): MockResponse {
        val wanted = c.strings("tokens").map { it.lowercase() }.toSet()
        return ok(obj("devices" to discoverable(c.me).filter { matchToken(it.id) in wanted }.map { deviceJson(it) }))
    }

    private fun matchContacts(c: Call): MockResponse {
        val keys = c.strings("numbers").map { phoneKey(it) }.filter { it.length >= 7 }.toSet()
        val found = users.values.filter { it.id != c.me.id && phoneKey(it.phone) in keys && c.me.id !in it.blocked }
        c.me.matchedIds.addAll(found.map { it.id })
        return ok(obj("contacts" to found.map { userJson(it) }))
    }

    // ------------------------------------------------------------------ direct chats and invitations

    internal fun isMember(conv: Conversation, userId: String) = conv.members.containsKey(userId)

    private fun peerOf(conv: Conversation, userId: String) = conv.members.keys.firstOrNull { it != userId }

    private fun lastMessageStatus(conv: Conversation, viewer: String): String {
        val last = messages.values.lastOrNull { it.conversationId == conv.id } ?: return ""
        if (last.senderId != viewer) return ""
        return aggregate(last)
    }

    internal fun aggregate(m: Message): String {
        val states = m.deliveries.values.map { it.status }
        return when {
            states.isEmpty() -> "sent"
            states.all { it == "read" } -> "read"
            states.all { it == "read" || it == "delivered" } -> "delivered"
            else -> "sent"
        }
    }

    internal fun conversationJson(conv: Conversation, viewer: String): JsonObject {
        val peer = if (conv.type == "direct") peerOf(conv, viewer)?.let { users[it] } else null
        val title = if (conv.type == "direct") conv.contactNames[viewer] ?: peer?.username ?: conv.title else conv.title
        val member = conv.members[viewer]
        return obj(
            "id" to conv.id, "conversation_id" to conv.id, "type" to conv.type, "is_group" to (conv.type == "group"),
            "title" to title, "name" to title, "description" to conv.description, "avatar_url" to conv.avatarUrl,
            "invitation_status" to conv.invitationStatus, "last_message_status" to lastMessageStatus(conv, viewer),
            "peer_user_id" to (peer?.id ?: ""), "peer_phone" to (peer?.phone ?: ""),
            "role" to (member?.role ?: ""), "status" to if (member != null) "active" else "not_member",
            "created_by" to conv.createdBy, "member_count" to conv.members.size,
            "last_message_at" to conv.lastMessageAt, "created_at" to conv.createdAt,
        )
    }

    private fun directChat(c: Call): MockResponse {
        val peer = userByPhone(c.str("phone_number")) ?: return error(404, "user_not_found", "no account has this number")
        if (peer.id == c.me.id) return error(400, "invalid_target", "you cannot chat with yourself")
        if (c.me.id in peer.blocked) return error(403, "blocked", "this user does not accept your messages")
        val existing = conversations.values.firstOrNull {
            it.type == "direct" && isMember(it, c.me.id) && isMember(it, peer.id)
        }
        val conv = existing ?: Conversation(newId(), "direct", peer.username, createdBy = c.me.id).also {
            it.members[c.me.id] = Member("member")
            it.members[peer.id] = Member("member")
            conversations[it.id] = it
            val wantsInvite = c.json.get("require_invitation")?.takeIf { e -> e.isJsonPrimitive }?.asBoolean == true
            if (wantsInvite) {
                it.invitationStatus = "pending"
                val inv = Invitation(newId(), c.me.id, peer.id, it.id,
                    message = "${c.me.username} wants to chat with you")
                invitations[inv.id] = inv
            } else {
                it.invitationStatus = "accepted"
            }
        }
        c.str("contact_name").takeIf { it.isNotEmpty() }?.let { conv.contactNames[c.me.id] = it }
        return ok(obj("conversation" to conversationJson(conv, c.me.id), "conversation_id" to conv.id, "peer_user_id" to peer.id))
    }

    private fun invitationJson(inv: Invitation): JsonObject {
        val sender = users[inv.senderId]
        return obj(
            "id" to inv.id, "title" to (sender?.username ?: ""), "sender_id" to inv.senderId, "sender_username" to (sender?.username ?: ""),
            "sender_phone" to (sender?.phone ?: ""), "recipient_id" to inv.recipientId,
            "conversation_id" to inv.conversationId, "status" to inv.status, "message" to inv.message,
            "created_at" to inv.createdAt,
        )
    }

    private fun listInvitations(c: Call) = ok(obj("invitations" to invitations.values
        .filter { it.recipientId == c.me.id && it.status == "pending" }.map { invitationJson(it) }))

    private fun respondInvitation(c: Call, id: String): MockResponse {
        val inv = invitations[id]?.takeIf { it.recipientId == c.me.id }
            ?: return error(404, "invitation_not_found", "no invitation $id for you")
        if (inv.status != "pending") return error(409, "already_answered", "invitation is ${inv.status}")
        val accept = c.json.get("accept")?.takeIf { it.isJsonPrimitive }?.asBoolean
            ?: return error(400, "invalid_body", "accept (boolean) is required")
        inv.status = if (accept) "accepted" else "declined"
        conversations[inv.conversationId]?.invitationStatus = inv.status
        return ok(obj("id" to inv.id, "status" to inv.status, "conversation_id" to if (accept) inv.conversationId else null))
    }

    // ------------------------------------------------------------------ conversations and groups

    private fun listConversations(c: Call) = ok(obj("conversations" to conversations.values
        .filter { isMember(it, c.me.id) }.map { conversationJson(it, c.me.id) }))

    private fun groupOf(c: Call, id: String, adminOnly: Boolean = false): Pair<Conversation?, MockResponse?> {
        val conv = conversations[id]?.takeIf { it.type != "direct" }
            ?: return null to error(404, "conversation_not_found", "no group $id")
        if (!isMember(conv, c.me.id)) return null to error(403, "not_member", "you are not in this group")
        if (adminOnly && conv.members[c.me.id]?.role != "admin") return null to error(403, "not_admin", "only admins can do this")
        return conv to null
    }

    private fun knownUsers(ids: List<String>): List<String>? = ids.distinct().takeIf { l -> l.all { it in users } }

    private fun groupJson(conv: Conversation, viewer: String) = conversationJson(conv, viewer).apply {
        add("members", JsonArray().apply {
            conv.members.forEach { (id, m) ->
                val u = users[id]
                add(obj("user_id" to id, "username" to (u?.username ?: ""), "phone_number" to (u?.phone ?: ""),
                    "role" to m.role, "status" to "active", "joined_at" to m.joinedAt))
            }
        })
    }

    private fun createGroup(c: Call): MockResponse {
        val title = c.str("title").ifEmpty { return error(400, "title_required", "title is required") }
        val type = c.str("type").ifEmpty { "group" }
        if (type != "group" && type != "broadcast") return error(400, "invalid_type", "type must be group or broadcast")
        val memberIds = knownUsers(c.strings("member_user_ids")) ?: return error(400, "unknown_member", "every member must be a registered user")
        val conv = Conversation(newId(), type, title, c.str("description"), c.str("avatar_url"), c.me.id)
        conv.members[c.me.id] = Member("admin")
        memberIds.filter { it != c.me.id }.forEach { conv.members[it] = Member("member") }
        conversations[conv.id] = conv
        live.groupEvent("group_created", conv, conv.members.keys)
        return ok(obj("conversation" to groupJson(conv, c.me.id), "id" to conv.id))
    }

    private fun groupDetails(c: Call, id: String): MockResponse {
        val conv = conversations[id] ?: return error(404, "conversation_not_found", "no conversation $id")
        if (!isMember(conv, c.me.id)) return error(403, "not_member", "you are not in this conversation")
        return ok(obj("conversation" to groupJson(conv, c.me.id)))
    }

    private fun updateGroup(c: Call, id: String): MockResponse {
        val (conv, err) = groupOf(c, id, adminOnly = true)
        conv ?: return err!!
        conv.title = c.str("title").ifEmpty { return error(400, "title_required", "title is required") }
        conv.description = c.str("description")
        conv.avatarUrl = c.str("avatar_url")
        live.groupEvent("group_updated", conv, conv.members.keys)
        return ok(obj("conversation" to groupJson(conv, c.me.id)))
    }

    private fun deleteGroup(c: Call, id: String): MockResponse {
        val (conv, err) = groupOf(c, id, adminOnly = true)
        conv ?: return err!!
        conversations.remove(conv.id)
        spaces.values.forEach { it.groupIds.remove(conv.id) }
        live.groupEvent("group_deleted", conv, conv.members.keys)
        return ok(obj("id" to conv.id, "deleted" to true))
    }

    private fun addMembers(c: Call, id: String): MockResponse {
        val (conv, err) = groupOf(c, id, adminOnly = true)
        conv ?: return err!!
        val ids = knownUsers(c.strings("member_user_ids"))?.takeIf { it.isNotEmpty() }
            ?: return error(400, "unknown_member", "member_user_ids must name registered users")
        ids.filter { !isMember(conv, it) }.forEach { conv.members[it] = Member("member") }
        live.groupEvent("group_updated", conv, conv.members.keys)
        return ok(obj("conversation" to groupJson(conv, c.me.id)))
    }

    private fun removeMember(c: Call, id: String, userId: String): MockResponse {
        val (conv, err) = groupOf(c, id, adminOnly = true)
        conv ?: return err!!
        if (!isMember(conv, userId)) return error(404, "member_not_found", "$userId is not in this group")
        conv.members.remove(userId)
        ensureAdmin(conv)
        live.groupEvent("group_updated", conv, conv.members.keys + userId)
        return ok(obj("conversation" to groupJson(conv, c.me.id)))
    }

    private fun setRole(c: Call, id: String, userId: String): MockResponse {
        val (conv, err) = groupOf(c, id, adminOnly = true)
        conv ?: return err!!
        val member = conv.members[userId] ?: return error(404, "member_not_found", "$userId is not in this group")
        val role = c.str("role")
        if (role != "admin" && role != "member") return error(400, "invalid_role", "role must be admin or member")
        if (role == "member" && conv.members.values.count { it.role == "admin" } == 1 && member.role == "admin") {
            return error(409, "last_admin", "a group needs at least one admin")
        }
        member.role = role
        live.groupEvent("group_updated", conv, conv.members.keys)
        return ok(obj("conversation" to groupJson(conv, c.me.id)))
    }

    /** A group left without admins hands the role to its longest-standing member. */
    private fun ensureAdmin(conv: Conversation) {
        if (conv.members.isNotEmpty() && conv.members.values.none { it.role == "admin" }) {
            conv.members.values.first().role = "admin"
        }
    }

    private fun leaveGroup(c: Call, id: String): MockResponse {
        val (conv, err) = groupOf(c, id)
        conv ?: return err!!
        conv.members.remove(c.me.id)
        ensureAdmin(conv)
        live.groupEvent("group_updated", conv, conv.members.keys + c.me.id)
        return ok(obj("id" to conv.id, "left" to true))
    }

    private fun joinGroup(c: Call, id: String): MockResponse {
        val conv = conversations[id]?.takeIf { it.type == "group" } ?: return error(404, "conversation_not_found", "no group $id")
        if (!isMember(conv, c.me.id)) conv.members[c.me.id] = Member("member")
        live.groupEvent("group_updated", conv, conv.members.keys)
        return ok(obj("conversation" to groupJson(conv, c.me.id)))
    }

    private fun deliveries(c: Call, convId: String, messageId: String): MockResponse {
        val conv = conversations[convId] ?: return error(404, "conversation_not_found", "no conversation $convId")
        if (!isMember(conv, c.me.id)) return error(403, "not_member", "you are not in this conversation")
        val m = messages[messageId]?.takeIf { it.conversationId == convId }
            ?: messages.values.firstOrNull { it.conversationId == convId && it.idempotencyKey == messageId }
            ?: return error(404, "message_not_found", "no message $messageId")
        val rows = m.deliveries.map { (rid, d) ->
            obj("recipient_id" to rid, "username" to (users[rid]?.username ?: ""), "phone_number" to (users[rid]?.phone ?: ""),
                "status" to d.status, "updated_at" to d.updatedAt)
        }
        val summary = JsonObject().apply {
            listOf("sent", "delivered", "read").forEach { s -> addProperty(s, m.deliveries.values.count { it.status == s }) }
        }
        return ok(obj("message_id" to m.id, "status" to aggregate(m), "deliveries" to rows, "summary" to summary))
    }

    // ------------------------------------------------------------------ channels

    private fun channelJson(ch: Channel, viewer: String) = obj(
        "id" to ch.id, "name" to ch.name, "handle" to ch.handle, "description" to ch.description, "avatar_url" to "",
        "created_by" to ch.createdBy, "followers_count" to ch.followers.size, "is_following" to (viewer in ch.followers),
        "is_owner" to (ch.createdBy == viewer), "is_admin" to (ch.createdBy == viewer), "created_at" to ch.createdAt,
    )

    internal fun postJson(p: Post) = obj(
        "id" to p.id, "channel_id" to p.channelId, "author_user_id" to p.authorId,
        "author_name" to (users[p.authorId]?.username ?: ""), "content" to p.content, "text" to p.content,
        "media_url" to p.mediaUrl, "media_type" to p.mediaType, "created_at" to p.createdAt,
        "reactions" to JsonObject().apply {
            p.reactions.values.groupingBy { it }.eachCount().forEach { (r, n) -> addProperty(r, n) }
        },
    )

    private fun createChannel(c: Call): MockResponse {
        val name = c.str("name").ifEmpty { return error(400, "name_required", "name is required") }
        val handle = c.str("handle").removePrefix("@").ifEmpty { return error(400, "handle_required", "handle is required") }
        if (channels.values.any { it.handle.equals(handle, ignoreCase = true) }) return error(409, "handle_taken", "@$handle is taken")
        val ch = Channel(newId(), name, handle, c.str("description"), c.me.id)
        ch.followers.add(c.me.id)
        channels[ch.id] = ch
        return ok(obj("channel" to channelJson(ch, c.me.id)))
    }

    private fun listChannels(c: Call) = ok(obj("channels" to channels.values.map { channelJson(it, c.me.id) }))

    private fun follow(c: Call, id: String, on: Boolean): MockResponse {
        val ch = channels[id] ?: return error(404, "channel_not_found", "no channel $id")
        if (!on && ch.createdBy == c.me.id) return error(409, "owner_cannot_unfollow", "the owner always follows")
        if (on) ch.followers.add(c.me.id) else ch.followers.remove(c.me.id)
        return ok(obj("channel" to channelJson(ch, c.me.id)))
    }

    private fun listPosts(c: Call, id: String): MockResponse {
        channels[id] ?: return error(404, "channel_not_found", "no channel $id")
        return ok(obj("posts" to posts.values.filter { it.channelId == id }.map { postJson(it) }))
    }

    private fun createPost(c: Call, id: String): MockResponse {
        val ch = channels[id] ?: return error(404, "channel_not_found", "no channel $id")
        if (ch.createdBy != c.me.id) return error(403, "not_admin", "only the channel owner can post")
        val content = c.str("content").ifEmpty { c.str("text") }
        if (content.isEmpty() && c.str("media_url").isEmpty()) return error(400, "empty_post", "content or media_url is required")
        val p = Post(newId(), ch.id, c.me.id, content, c.str("media_url"), c.str("media_type"))
        posts[p.id] = p
        live.channelPost(p, ch.followers - c.me.id)
        return ok(obj("post" to postJson(p)))
    }

    private fun react(c: Call, channelId: String, postId: String): MockResponse {
        val p = posts[postId]?.takeIf { it.channelId == channelId } ?: return error(404, "post_not_found", "no post $postId")
        val reaction = c.str("reaction").ifEmpty { return error(400, "reaction_required", "reaction is required") }
        p.reactions[c.me.id] = reaction
        return ok(obj("post" to postJson(p)))
    }

    // ------------------------------------------------------------------ communities (spaces)

    private fun spaceMembers(s: Space): Set<String> =
        s.members + s.ownerId + s.groupIds.flatMap { conversations[it]?.members?.keys ?: emptySet() }

    /** The announcements group follows the community's membership. */
    private fun syncAnnouncements(s: Space) {
        val ann = conversations[s.announcementsId] ?: return
        spaceMembers(s).filter { !isMember(ann, it) }.forEach { ann.members[it] = Member("member") }
    }

    private fun spaceJson(s: Space, viewer: String): JsonObject {
        val groups = s.groupIds.mapNotNull { conversations[it] }.map { g ->
            obj("conversation_id" to g.id, "id" to g.id, "title" to g.title, "role" to (g.members[viewer]?.role ?: ""),
                "member_count" to g.members.size, "is_member" to isMember(g, viewer))
        }
        val role = when (viewer) { s.ownerId -> "owner"; in spaceMembers(s) -> "member"; else -> "" }
        return obj(
            "id" to s.id, "kind" to s.kind, "title" to s.title, "name" to s.title, "description" to s.description,
            "owner_user_id" to s.ownerId, "owner_id" to s.ownerId, "is_owner" to (s.ownerId == viewer), "role" to role,
            "member_count" to spaceMembers(s).size, "announcements_conversation_id" to s.announcementsId,
            "groups" to groups, "linked_groups" to groups,
        )
    }

    private fun createSpace(c: Call): MockResponse {
        val title = c.str("title").ifEmpty { return error(400, "title_required", "title is required") }
        val memberIds = knownUsers(c.strings("member_user_ids")) ?: return error(400, "unknown_member", "every member must be a registered user")
        val ann = Conversation(newId(), "broadcast", "$title Announcements", createdBy = c.me.id)
        ann.members[c.me.id] = Member("admin")
        conversations[ann.id] = ann
        val s = Space(newId(), c.str("kind").ifEmpty { "community" }, title, c.str("description"), c.me.id, ann.id)
        s.members.addAll(memberIds)
        spaces[s.id] = s
        syncAnnouncements(s)
        return ok(obj("space" to spaceJson(s, c.me.id)))
    }

    private fun listSpaces(c: Call) = ok(obj("spaces" to spaces.values.filter { c.me.id in spaceMembers(it) }.map { spaceJson(it, c.me.id) }))

    private fun getSpace(c: Call, id: String): MockResponse {
        val s = spaces[id] ?: return error(404, "space_not_found", "no space $id")
        if (c.me.id !in spaceMembers(s)) return error(403, "not_member", "you are not in this community")
        return ok(obj("space" to spaceJson(s, c.me.id)))
    }

    private fun addSpaceGroup(c: Call, id: String): MockResponse {
        val s = spaces[id] ?: return error(404, "space_not_found", "no space $id")
        if (s.ownerId != c.me.id) return error(403, "not_owner", "only the community owner can add groups")
        val convId = c.str("conversation_id")
        val conv = if (convId.isNotEmpty()) {
            val g = conversations[convId]?.takeIf { it.type == "group" } ?: return error(404, "conversation_not_found", "no group $convId")
            if (g.members[c.me.id]?.role != "admin") return error(403, "not_admin", "you must be an admin of that group")
            g
        } else {
            val title = c.str("group_title").ifEmpty { return error(400, "group_required", "conversation_id or group_title is required") }
            Conversation(newId(), "group", title, createdBy = c.me.id).also {
                it.members[c.me.id] = Member("admin")
                conversations[it.id] = it
            }
        }
        if (conv.id !in s.groupIds) s.groupIds.add(conv.id)
        syncAnnouncements(s)
        return ok(obj("conversation_id" to conv.id, "conversation" to conversationJson(conv, c.me.id), "space" to spaceJson(s, c.me.id)))
    }

    private fun removeSpaceGroup(c: Call, id: String, convId: String): MockResponse {
        val s = spaces[id] ?: return error(404, "space_not_found", "no space $id")
        if (s.ownerId != c.me.id) return error(403, "not_owner", "only the community owner can remove groups")
        if (!s.groupIds.remove(convId)) return error(404, "group_not_linked", "$convId is not in this community")
        return ok(obj("space" to spaceJson(s, c.me.id)))
    }

    private fun joinSpaceGroup(c: Call, id: String, convId: String): MockResponse {
        val s = spaces[id] ?: return error(404, "space_not_found", "no space $id")
        if (c.me.id !in spaceMembers(s)) return error(403, "not_member", "you are not in this community")
        val conv = conversations[convId]?.takeIf { convId in s.groupIds } ?: return error(404, "group_not_linked", "$convId is not in this community")
        if (!isMember(conv, c.me.id)) conv.members[c.me.id] = Member("member")
        live.groupEvent("group_updated", conv, conv.members.keys)
        return ok(obj("conversation_id" to conv.id, "conversation" to conversationJson(conv, c.me.id)))
    }

    // ------------------------------------------------------------------ statuses

    /** My contacts: people I share a direct chat with, or whose numbers I matched. */
    private fun contactsOf(u: User): Set<String> = u.matchedIds + conversations.values
        .filter { it.type == "direct" && isMember(it, u.id) }.flatMap { it.members.keys }.filter { it != u.id }

    internal fun audience(s: Status): Set<String> {
        val owner = users[s.userId] ?: return emptySet()
        val base = when (s.privacyScope) {
            "only_share_with" -> s.included
            "contacts_except" -> contactsOf(owner) - s.excluded
            else -> contactsOf(owner)
        }
        return base.filter { id -> id in users && id !in owner.blocked && owner.id !in users[id]!!.blocked }.toSet()
    }

    private fun live(s: Status) = s.expiresAt.isAfter(Instant.now())

    internal fun statusJson(s: Status, viewer: String) = obj(
        "id" to s.id, "user_id" to s.userId, "username" to (users[s.userId]?.username ?: ""),
        "content_type" to s.contentType, "caption" to s.caption, "media_url" to s.mediaUrl, "media_id" to s.mediaId.ifEmpty { null },
        "background_color" to s.backgroundColor, "privacy_scope" to s.privacyScope,
        "created_at" to s.createdAt.toString(), "expires_at" to s.expiresAt.toString(),
        "view_count" to s.viewers.size, "has_viewed" to (viewer in s.seenBy), "is_viewed" to (viewer in s.seenBy),
    )

    private fun listStatuses(c: Call): MockResponse {
        statuses.values.removeIf { !live(it) }
        val mine = statuses.values.filter { it.userId == c.me.id }.map { statusJson(it, c.me.id) }
        val recent = JsonArray(); val viewed = JsonArray(); val muted = JsonArray()
        statuses.values.filter { it.userId != c.me.id && c.me.id in audience(it) }.groupBy { it.userId }.forEach { (uid, list) ->
            val isMuted = uid in c.me.mutedStatusOf
            val unseen = list.any { c.me.id !in it.seenBy }
            val group = obj(
                "user_id" to uid, "username" to (users[uid]?.username ?: ""), "has_unseen" to unseen, "is_muted" to isMuted,
                "statuses" to list.map { statusJson(it, c.me.id) }, "last_update" to list.last().createdAt.toString(),
            )
            when { isMuted -> muted.add(group); unseen -> recent.add(group); else -> viewed.add(group) }
        }
        // The client reads these four lists by position; both sets of names it uses are sent.
        return ok(obj(
            "shared_statuses" to mine, "direct_groups" to recent, "unsynced_statuses" to viewed, "channel_statuses" to muted,
            "my_statuses" to mine, "recent_updates" to recent, "viewed_updates" to viewed, "muted_updates" to muted,
        ))
    }

    private fun createStatus(c: Call): MockResponse {
        val type = c.str("content_type").ifEmpty { "text" }
        if (c.str("caption").isEmpty() && c.str("media_url").isEmpty() && c.str("media_id").isEmpty()) {
            return error(400, "empty_status", "caption or media is required")
        }
        val scope = c.str("privacy_scope").ifEmpty { "all_contacts" }
        val mediaId = c.str("media_id")
        val mediaUrl = c.str("media_url").ifEmpty { if (mediaId.isNotEmpty()) "/api/media/$mediaId" else "" }
        val s = Status(newId(), c.me.id, type, c.str("caption"), mediaUrl, mediaId,
            c.str("background_color"), scope, c.strings("excluded_user_ids").toSet(), c.strings("included_user_ids").toSet())
        statuses[s.id] = s
        live.statusPosted(s)
        return ok(obj("status" to statusJson(s, c.me.id), "status_id" to s.id, "id" to s.id, "expires_at" to s.expiresAt.toString()))
    }

    private fun visibleStatus(c: Call, id: String): Pair<Status?, MockResponse?> {
        val s = statuses[id]?.takeIf { live(it) } ?: return null to error(404, "status_not_found", "no status $id")
        if (s.userId != c.me.id && c.me.id !in audience(s)) return null to error(403, "not_shared", "this status is not shared with you")
        return s to null
    }

    private fun viewStatus(c: Call, id: String): MockResponse {
        val (s, err) = visibleStatus(c, id)
        s ?: return err!!
        if (s.userId != c.me.id) {
            s.seenBy.add(c.me.id)
            val receipts = c.json.get("read_receipts")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
            if (receipts) s.viewers.putIfAbsent(c.me.id, now())
        }
        return ok(obj("status_id" to s.id, "view_count" to s.viewers.size))
    }

    private fun statusViewers(c: Call, id: String): MockResponse {
        val (s, err) = visibleStatus(c, id)
        s ?: return err!!
        if (s.userId != c.me.id) return error(403, "not_owner", "only the author sees viewers")
        return ok(obj("status_id" to s.id, "viewers" to s.viewers.map { (uid, at) ->
            val name = users[uid]?.username ?: ""
            obj("user_id" to uid, "name" to name, "username" to name, "seen_at" to at, "viewed_at" to at)
        }))
    }

    private fun deleteStatus(c: Call, id: String): MockResponse {
        val s = statuses[id] ?: return error(404, "status_not_found", "no status $id")
        if (s.userId != c.me.id) return error(403, "not_owner", "only the author can delete a status")
        live.statusDeleted(s, audience(s))
        statuses.remove(id)
        return ok(obj("status_id" to id, "deleted" to true))
    }

    private fun muteStatus(c: Call, userId: String, on: Boolean): MockResponse {
        if (userId !in users) return error(404, "user_not_found", "no user $userId")
        if (on) c.me.mutedStatusOf.add(userId) else c.me.mutedStatusOf.remove(userId)
        return ok(obj("user_id" to userId, "muted" to on))
    }

    // ------------------------------------------------------------------ media

    private fun upload(c: Call): MockResponse {
        val boundary = c.request.getHeader("Content-Type")?.let { ct ->
            ct.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=") }?.removePrefix("boundary=")?.trim('"')
        } ?: return error(400, "multipart_required", "send multipart/form-data with a file part")
        MultipartReader(c.request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val bytes = part.body.readByteArray()
                if (bytes.isEmpty()) return error(400, "empty_file", "the file part is empty")
                val m = Media(newId(), c.me.id, name, part.headers["Content-Type"] ?: "application/octet-stream", bytes)
                media[m.id] = m
                return ok(obj("media_id" to m.id, "media_url" to "/api/media/${m.id}", "mime_type" to m.mime,
                    "file_name" to m.name, "size" to bytes.size))
            }
        }
        return error(400, "file_required", "multipart body has no file part")
    }

    private fun download(id: String): MockResponse {
        val m = media[id] ?: return error(404, "media_not_found", "no media $id")
        return MockResponse().setResponseCode(200).setHeader("Content-Type", m.mime).setBody(Buffer().write(m.bytes))
    }

    companion object {
        const val OTP_TTL_SECONDS = 300

        /** Ids are plain UUIDs: the app tells server conversations from local ones by that shape. */
        internal fun newId(): String = UUID.randomUUID().toString()

        internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

        internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
            for ((k, v) in pairs) add(k, toJson(v))
        }

        private fun toJson(v: Any?): JsonElement = when (v) {
            null -> JsonNull.INSTANCE
            is JsonElement -> v
            is String -> com.google.gson.JsonPrimitive(v)
            is Number -> com.google.gson.JsonPrimitive(v)
            is Boolean -> com.google.gson.JsonPrimitive(v)
            is Iterable<*> -> JsonArray().apply { v.forEach { add(toJson(it)) } }
            else -> com.google.gson.JsonPrimitive(v.toString())
        }

        internal fun ok(body: JsonElement) = MockResponse().setResponseCode(200)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

        internal fun error(code: Int, key: String, message: String) = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(obj("error" to obj("code" to key, "message" to message)).toString())

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toIntOrNull() } ?: 8080
            val server = StandInServer()
            server.start(port)
            println("NCO Chat stand-in server listening on ${server.url} (set this as the app's server URL; Ctrl+C stops it)")
            Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
            Thread.currentThread().join()
        }
    }
}
