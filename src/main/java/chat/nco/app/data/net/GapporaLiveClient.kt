/*
 * Acts as the app's single network client: it sends authenticated REST calls over one shared
 * OkHttp client and keeps at most one live WebSocket to the same server. The server URL, bearer
 * token and ids are plain mutable fields. They are set through configure, and the sign-in calls
 * also change the URL, so every later REST path, socket URL and Authorization header is built from
 * whatever they hold at call time. The usual order is to register or verify an OTP to get a token,
 * pass it to configure, and then call connectWebSocket. Frames can be sent only once the
 * connection status reads AUTHENTICATED, and disconnect or logout tear the socket down and stop
 * reconnects. Results come back through callbacks, most of them on OkHttp's background threads;
 * fetchMessageDeliveries instead hops to the main thread.
 */
package chat.nco.app.data.net

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket

/**
 * A process-wide singleton, so every screen shares the same URL, token, socket and pending-send
 * map; fields are written from caller threads and OkHttp threads without locking.
 */
object GapporaLiveClient {
    private const val TAG = "GapporaLiveClient"

    internal val gson = Gson()
    /**
     * SupervisorJob keeps one failed child coroutine (such as a reconnect attempt) from cancelling
     * the scope, so later reconnects can still be launched on the IO dispatcher.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Shared by all REST calls and the WebSocket. The 30-second ping interval makes OkHttp send
     * pings on the idle socket and fail it when pongs stop arriving, which is how a dead link is
     * noticed while reads never time out.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // keep WebSocket reading active
        .writeTimeout(10, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    /**
     * Base for every REST path; paths are appended directly (for example "/api/channels"), so this
     * must not end with a slash. sanitizeServerUrl strips trailing slashes before any assignment
     * here.
     */
    var serverBaseUrl: String = "http://10.232.93.83:8080"
    
    /**
     * Decides whether a host may keep plain http and ws. It is true for localhost, IPv6 loopback,
     * .local and .internal names, and dotted IPv4 literals in the 10, 172.16 to 172.31, 192.168,
     * 127 and 169.254 ranges. Every other host, including any public name, returns false.
     */
    fun isLocalOrPrivateHost(host: String): Boolean {
        // Brackets are stripped so a bracketed IPv6 literal such as "[::1]" compares equal to
        // "::1"; lowercasing makes "LOCALHOST" and "Foo.LOCAL" match too.
        val cleanHost = host.trim().lowercase()
            .removePrefix("[")
            .removeSuffix("]")
        // An empty or whitespace-only host counts as public, so sanitizeServerUrl will force https
        // on it.
        if (cleanHost.isBlank()) return false
        
        if (cleanHost == "localhost") return true
        if (cleanHost == "::1") return true
        if (cleanHost == "10.0.2.2") return true
        if (cleanHost == "127.0.0.1") return true
        // Matches on the suffix alone, so any name ending in ".local" or ".internal" is treated as
        // local, whatever it resolves to.
        if (cleanHost.endsWith(".local") || cleanHost.endsWith(".internal")) return true
        
        val parts = cleanHost.split(".")
        // Only a string of exactly four parts, each parsing to an Int from 0 to 255, is read as
        // IPv4. A non-numeric part gives null, which is not in the range, so a four-label name
        // like "a.b.c.d" falls through to false.
        if (parts.size == 4 && parts.all { it.toIntOrNull() in 0..255 }) {
            val a = parts[0].toInt()
            val b = parts[1].toInt()
            if (a == 10) return true
            // The second octet decides the 172 block: 172.31.x.x passes, while 172.15.x.x and
            // 172.32.x.x do not.
            if (a == 172 && b in 16..31) return true
            if (a == 192 && b == 168) return true
            if (a == 127) return true
            if (a == 169 && b == 254) return true
        }
        return false
    }

    /**
     * Normalises a user-typed server URL. It trims spaces and trailing slashes, then picks the
     * scheme from the host: public hosts always end up on https, and local or private hosts keep
     * whatever scheme was typed, or get http when none was given. The port and path are kept as
     * typed.
     */
    fun sanitizeServerUrl(rawUrl: String): String {
        // Every trailing slash is removed, so "localhost:8080///" becomes "localhost:8080" before
        // the scheme is examined.
        var trimmed = rawUrl.trim().trimEnd('/')
        // A blank input yields the same built-in default that serverBaseUrl starts with.
        if (trimmed.isBlank()) return "http://10.232.93.83:8080"
        
        val hasHttps = trimmed.startsWith("https://", ignoreCase = true)
        val hasHttp = trimmed.startsWith("http://", ignoreCase = true)
        var protocol = ""
        var urlWithoutProtocol = trimmed
        
        if (hasHttps) {
            protocol = "https://"
            urlWithoutProtocol = trimmed.substring(8)
        } else if (hasHttp) {
            protocol = "http://"
            urlWithoutProtocol = trimmed.substring(7)
        }
        
        // The host is everything before the first slash, cut again at the first colon to drop the
        // port. For example, "localhost:9090/api" gives "localhost".
        val hostAndPath = urlWithoutProtocol.split("/")
        val hostName = hostAndPath[0].split(":")[0]
        
        val isLocal = isLocalOrPrivateHost(hostName)
        if (!isLocal) {
            // Force HTTPS for public domains (upgrade HTTP to HTTPS) or prepend HTTPS if completely missing protocol
            if (protocol.isEmpty() || protocol.equals("http://", ignoreCase = true)) {
                trimmed = "https://$urlWithoutProtocol"
            }
        } else {
            // Preserve HTTP for local/private IPs, or default to HTTP for raw local IPs
            if (protocol.isEmpty()) {
                trimmed = "http://$urlWithoutProtocol"
            }
        }
        
        return trimmed
    }

    /**
     * Sets all session fields in one step. It does not open or reopen the socket. A later
     * connectWebSocket compares the new URL and token against the running session and replaces the
     * socket if either changed.
     */
    fun configure(baseUrl: String, token: String, userId: String, deviceId: String) {
        serverBaseUrl = sanitizeServerUrl(baseUrl)
        accessToken = token.trim()
        currentUserId = userId.trim()
        currentDeviceId = deviceId.trim()
        // Logs only whether a token exists, never the token itself.
        Log.d(TAG, "Configured GapporaLiveClient: url=$serverBaseUrl, hasToken=${accessToken.isNotEmpty()}")
    }

    /**
     * Empty means signed out. Almost every REST method checks this first and fails early. A blank
     * token also stops scheduleReconnect.
     */
    var accessToken: String = ""
    var currentUserId: String = ""
    var currentDeviceId: String = ""

    /**
     * Writable inside the module so the socket listener can move it forward. In this object it is
     * set only to CONNECTING in connectWebSocket and DISCONNECTED in disconnect. Both send paths
     * refuse to send unless it reads AUTHENTICATED.
     */
    internal val _connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * Runs the block on the Android main thread. When called off the main thread it posts the
     * block and returns at once, so the block runs later. On the main thread it runs inline.
     */
    fun runOnMain(block: () -> Unit) {
        try {
            val mainLooper = Looper.getMainLooper()
            if (mainLooper != null && Looper.myLooper() != mainLooper) {
                Handler(mainLooper).post(block)
                return
            }
        } catch (_: Throwable) {
        }
        block()
    }

    /**
     * The one live socket. It is replaced by connectWebSocket and cleared to null by disconnect.
     */
    internal var activeWebSocket: WebSocket? = null
    /**
     * The key of the session behind activeWebSocket, built as "<url> <token>". connectWebSocket
     * uses it to tell a repeat call apart from a reconfiguration.
     */
    private var activeSocketSession = ""
    /**
     * At most one pending reconnect. scheduleReconnect cancels the old job before starting a new
     * one, and disconnect cancels it too.
     */
    private var reconnectJob: Job? = null
    /**
     * Set by disconnect and cleared by connectWebSocket. While it is true, scheduleReconnect does
     * nothing, so a close the app asked for does not bring the socket back.
     */
    internal var isIntentionalClose = false

    // Event callbacks
    var onMessageReceived: ((LiveIncomingMessage) -> Unit)? = null
    var onCallEvent: ((String, JsonObject) -> Unit)? = null
    var onMessageStatusUpdate: ((String, String) -> Unit)? = null
    var onGroupEvent: ((String, JsonObject) -> Unit)? = null
    var onChannelPostReceived: ((ServerChannelPost) -> Unit)? = null
    var onStatusPosted: ((ServerStatusItem) -> Unit)? = null
    var onStatusDeleted: ((String, String) -> Unit)? = null
    var onAuthFailed: (() -> Unit)? = null

    // Pending send callbacks keyed by request_id, completed when the server acknowledges or rejects the frame
    internal val pendingSendCallbacks = ConcurrentHashMap<String, (Boolean, String?) -> Unit>()

    /**
     * The result of fetchMessageDeliveries: one entry per recipient, plus the server's summary
     * object read as a map from each key to an Int count.
     */
    data class MessageDeliveries(
        val messageId: String,
        val deliveries: List<RecipientDelivery>,
        val summary: Map<String, Int>,
    )

    /**
     * One recipient's delivery state. fetchMessageDeliveries fills status with "sent" when the
     * server omits it, and the other text fields with empty strings.
     */
    data class RecipientDelivery(
        val recipientId: String,
        val username: String,
        val phoneNumber: String,
        val status: String,
        val updatedAt: String,
    )

    /** Tells the server that the message [messageId] reached this user or was read ([status]). */
    fun sendDeliveryAck(messageId: String, status: String) = sendCallEvent("ack_delivery", JsonObject().apply {
        // Goes out through sendCallEvent as an "ack_delivery" frame, so it returns false and sends
        // nothing unless the socket is AUTHENTICATED. Nothing is retried or queued.
        addProperty("message_id", messageId)
        addProperty("status", status)
    })

    /**
     * Wraps the data in a {type, request_id, data} frame and writes it to the socket. Unlike
     * sendLiveMessage, it registers no callback for the request id, so a reply to this frame is
     * not tracked here. The Boolean only tells whether the frame was queued.
     */
    fun sendCallEvent(type: String, data: JsonObject): Boolean {
        val ws = activeWebSocket ?: return false
        // Frames are refused while the socket is still CONNECTING or CONNECTED. Callers get false
        // and must resend after authentication themselves.
        if (_connectionStatus.value != ConnectionStatus.AUTHENTICATED) return false
        val wrapper = JsonObject().apply {
            addProperty("type", type)
            addProperty("request_id", java.util.UUID.randomUUID().toString())
            add("data", data)
        }
        // OkHttp's send returns false when the socket is closing or closed, or its outgoing buffer
        // is full. True means the frame was queued, not delivered.
        return ws.send(wrapper.toString())
    }

    // -------------------------------------------------------------
    // 1. Device Registration & Auth APIs
    // -------------------------------------------------------------

    fun registerDevice(
        baseUrl: String,
        username: String,
        phoneNumber: String,
        carrier: String,
        simSlot: Int,
        deviceModel: String,
        osVersion: String,
        deviceFingerprint: String = "",
        preferredLanguage: String = "",
        onSuccess: (String, String, String) -> Unit,
        onError: (String) -> Unit,
    ) {
        val cleanUrl = "${sanitizeServerUrl(baseUrl)}/api/mobile/register"
        // The base URL is stored before the request is sent, so later calls aim at this server
        // even if registration fails. The returned token, by contrast, is not stored here;
        // configure is where accessToken is set.
        serverBaseUrl = sanitizeServerUrl(baseUrl)

        val payload = JsonObject().apply {
            addProperty("username", username)
            addProperty("phone_number", phoneNumber)
            addProperty("carrier", carrier)
            addProperty("sim_slot", simSlot)
            addProperty("device_model", deviceModel)
            addProperty("os_version", osVersion)
            // Optional fields are left out entirely when blank rather than sent as empty strings.
            if (deviceFingerprint.isNotBlank()) addProperty("device_fingerprint", deviceFingerprint)
            if (preferredLanguage.isNotBlank()) {
                // The language code is trimmed and lowercased, so " EN " is sent as "en".
                addProperty("preferred_language", preferredLanguage.trim().lowercase())
            }
        }

        val jsonMedia = "application/json; charset=utf-8".toMediaType()
        val requestBody = payload.toString().toRequestBody(jsonMedia)

        val request = Request.Builder()
            .url(cleanUrl)
            .post(requestBody)
            .build()

        // Both callbacks run on an OkHttp worker thread, not the main thread. Callers that touch
        // UI must switch threads themselves.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onError("Network error: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is read before the status checks and
                // reused for the error text.
                val bodyStr = response.body?.string()
                // A 404 gets a long explanatory message naming the exact URL that was tried, and
                // is checked before the general failure branch so that branch never sees it.
                if (response.code == 404) {
                    val errMsg = "Connection failed (404 Not Found). We tried to reach the backend endpoint at: $cleanUrl.\n\n" +
                        "This typically means your smartphone (or emulator) failed to reach the backend server in your browser, or the firewall/Docker port mapping is incorrectly pointing to the wrong host port. " +
                        "Please ensure you are entering a reachable server URL (e.g. http://127.0.0.1:9090 or http://10.0.2.2:9090), and ensure Docker's API container is bound to host port 9090."
                    onError(errMsg)
                    return
                }
                if (!response.isSuccessful) {
                    onError("Registration failed: ${response.code} ${bodyStr ?: response.message}")
                    return
                }
                try {
                    // Any failure here goes to onError as a parse failure, such as a null or
                    // non-JSON body, or a field that is not a primitive.
                    val root = JsonParser.parseString(bodyStr).asJsonObject
                    val devId = root.get("device_id")?.asString ?: ""
                    val usrId = root.get("user_id")?.asString ?: ""
                    val tok = root.get("access_token")?.asString ?: ""
                    // Missing fields come through as empty strings. A success can therefore carry
                    // an empty token, which callers need to check before calling configure.
                    onSuccess(devId, usrId, tok)
                } catch (ex: Exception) {
                    onError("Parse failure: ${ex.message}")
                }
            }
        })
    }

    fun requestOtp(
        baseUrl: String,
        phoneNumber: String,
        carrier: String = "",
        onSuccess: (Int, String?) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Like registerDevice, this stores the sanitized base URL before the request goes out.
        val cleanUrl = "${sanitizeServerUrl(baseUrl)}/api/auth/otp/request"
        serverBaseUrl = sanitizeServerUrl(baseUrl)

        val payload = JsonObject().apply {
            addProperty("phone_number", phoneNumber)
            addProperty("carrier", carrier)
        }

        val jsonMedia = "application/json; charset=utf-8".toMediaType()
        val requestBody = payload.toString().toRequestBody(jsonMedia)

        val request = Request.Builder()
            .url(cleanUrl)
            .post(requestBody)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onError("Network error: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string()
                if (response.code == 404) {
                    onError("OTP service unavailable (404 Not Found). The server may not support OTP verification yet.")
                    return
                }
                if (!response.isSuccessful) {
                    onError("OTP request failed: ${response.code} ${bodyStr ?: response.message}")
                    return
                }
                try {
                    val root = JsonParser.parseString(bodyStr).asJsonObject
                    // When the server omits expires_in_seconds, the expiry is reported as 0.
                    val expiresIn = root.get("expires_in_seconds")?.asInt ?: 0
                    // The second value is the development code the sign-in screen shows as a hint.
                    val devCode = root.get("dev_code")?.takeIf { !it.isJsonNull }?.asString
                    onSuccess(expiresIn, devCode)
                } catch (ex: Exception) {
                    onError("Parse failure: ${ex.message}")
                }
            }
        })
    }

    fun verifyOtp(
        baseUrl: String,
        phoneNumber: String,
        otp: String,
        username: String,
        carrier: String,
        simSlot: Int,
        deviceModel: String,
        osVersion: String,
        deviceFingerprint: String = "",
        onSuccess: (String, String, String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Sends the same device fields as registerDevice, plus the code, and returns the same
        // three ids. Missing ones arrive as empty strings, and nothing is stored except the base
        // URL.
        val cleanUrl = "${sanitizeServerUrl(baseUrl)}/api/auth/otp/verify"
        serverBaseUrl = sanitizeServerUrl(baseUrl)

        val payload = JsonObject().apply {
            addProperty("phone_number", phoneNumber)
            addProperty("otp", otp)
            addProperty("username", username)
            addProperty("carrier", carrier)
            addProperty("sim_slot", simSlot)
            addProperty("device_model", deviceModel)
            addProperty("os_version", osVersion)
            if (deviceFingerprint.isNotBlank()) addProperty("device_fingerprint", deviceFingerprint)
        }

        val jsonMedia = "application/json; charset=utf-8".toMediaType()
        val requestBody = payload.toString().toRequestBody(jsonMedia)

        val request = Request.Builder()
            .url(cleanUrl)
            .post(requestBody)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onError("Network error: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string()
                if (response.code == 404) {
                    onError("OTP service unavailable (404 Not Found). The server may not support OTP verification yet.")
                    return
                }
                if (!response.isSuccessful) {
                    onError("OTP verification failed: ${response.code} ${bodyStr ?: response.message}")
                    return
                }
                try {
                    val root = JsonParser.parseString(bodyStr).asJsonObject
                    val devId = root.get("device_id")?.asString ?: ""
                    val usrId = root.get("user_id")?.asString ?: ""
                    val tok = root.get("access_token")?.asString ?: ""
                    onSuccess(devId, usrId, tok)
                } catch (ex: Exception) {
                    onError("Parse failure: ${ex.message}")
                }
            }
        })
    }

    /**
     * userId goes into the path as given, without encoding. A blank id or a missing token fails at
     * once, on the caller's thread.
     */
    fun blockUser(userId: String, onComplete: (Boolean) -> Unit) {
        if (accessToken.isBlank() || userId.isBlank()) {
            onComplete(false)
            return
        }
        val url = "$serverBaseUrl/api/users/$userId/block"
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            // The callback gets only a success flag. The response body is neither read nor
            // reported.
            override fun onFailure(call: Call, e: IOException) = onComplete(false)
            override fun onResponse(call: Call, response: Response) = onComplete(response.isSuccessful)
        })
    }

    /**
     * Uses the same path as blockUser, with DELETE instead of POST.
     */
    fun unblockUser(userId: String, onComplete: (Boolean) -> Unit) {
        if (accessToken.isBlank() || userId.isBlank()) {
            onComplete(false)
            return
        }
        val url = "$serverBaseUrl/api/users/$userId/block"
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .delete()
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false)
            override fun onResponse(call: Call, response: Response) = onComplete(response.isSuccessful)
        })
    }

    /**
     * Signs out on the server when a token exists. Whatever the server answers, and even on a
     * network failure, the local token is cleared, the socket is closed and onComplete runs.
     */
    fun logout(onComplete: () -> Unit) {
        if (accessToken.isNotBlank()) {
            val url = "$serverBaseUrl/api/auth/logout"
            val req = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $accessToken")
                .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            okHttpClient.newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The token is cleared only inside the callback, so the logout request itself
                    // still carries it. Once it is blank, scheduleReconnect does nothing.
                    accessToken = ""
                    disconnect()
                    onComplete()
                }

                override fun onResponse(call: Call, response: Response) {
                    accessToken = ""
                    disconnect()
                    onComplete()
                }
            })
        } else {
            // With no token there is nothing to tell the server, so it just closes the socket and
            // calls onComplete right away on the caller's thread.
            disconnect()
            onComplete()
        }
    }

    // -------------------------------------------------------------
    // 2. WebSocket Real-Time Gateway Connection
    // -------------------------------------------------------------

    fun connectWebSocket() {
        // Without a token no socket is opened and the status stays as it was.
        if (accessToken.isBlank()) {
            Log.d(TAG, "Cannot connect WebSocket: accessToken is empty. Register first.")
            return
        }

        // A socket opened on another server URL or token (new server, new sign-in) makes way for a new one.
        if (_connectionStatus.value == ConnectionStatus.CONNECTING ||
            _connectionStatus.value == ConnectionStatus.CONNECTED ||
            _connectionStatus.value == ConnectionStatus.AUTHENTICATED) {
            // A repeat call for the same URL and token does nothing while a socket is connecting
            // or up. Only a changed URL or token closes the old socket with normal code 1000.
            if (activeSocketSession == "$serverBaseUrl $accessToken") return
            activeWebSocket?.close(1000, "Reconfigured")
        }
        // The key is recorded before the socket opens. A DISCONNECTED status skips the check
        // above, so a fresh socket is always opened after disconnect.
        activeSocketSession = "$serverBaseUrl $accessToken"

        // Undoes the flag that disconnect set, so drops on this new socket can trigger reconnects
        // again.
        isIntentionalClose = false

        val cleanBaseUrl = sanitizeServerUrl(serverBaseUrl)
        // The host is taken the same way as in sanitizeServerUrl: cut off the scheme, then the
        // path, then the port.
        val hostName = cleanBaseUrl.removePrefix("https://").removePrefix("http://").split("/")[0].split(":")[0]
        val isLocal = isLocalOrPrivateHost(hostName)
        val targetUrl = if (isLocal && !cleanBaseUrl.startsWith("https://", ignoreCase = true)) {
            cleanBaseUrl.replaceFirst("http://", "ws://", ignoreCase = true)
        } else {
            cleanBaseUrl
                .replaceFirst("https://", "wss://", ignoreCase = true)
                .replaceFirst("http://", "wss://", ignoreCase = true)
        }
        Log.d(TAG, "Connecting WebSocket to: $targetUrl")
        // CONNECTING is set before the socket exists, so a second call that arrives meanwhile hits
        // the same-session check above and returns.
        _connectionStatus.value = ConnectionStatus.CONNECTING

        val request = Request.Builder()
            .url(targetUrl)
            .build()

        // The new listener receives this socket's events. The reference is stored at once so sends
        // and disconnect can reach the socket even before it opens.
        activeWebSocket = okHttpClient.newWebSocket(request, GapporaLiveSocketListener())
    }

    /**
     * Retries connectWebSocket once after 3 seconds, on the IO scope. It does nothing after an
     * intentional disconnect or once the token is cleared.
     */
    internal fun scheduleReconnect() {
        if (isIntentionalClose || accessToken.isBlank()) return
        // Cancelling first means a burst of failures leaves a single pending retry rather than
        // several.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            Log.d(TAG, "Scheduling WebSocket reconnect in 3 seconds...")
            // The delay is fixed, with no backoff between attempts. If connectWebSocket fails
            // again, it is up to whoever calls this to schedule the next try.
            kotlinx.coroutines.delay(3000)
            connectWebSocket()
        }
    }

    // -------------------------------------------------------------
    // 3. Send Live Message to Gateway
    // -------------------------------------------------------------

    fun sendLiveMessage(
        conversationId: String,
        text: String,
        contentType: String = "text",
        idempotencyKey: String = java.util.UUID.randomUUID().toString(),
        onSent: (Boolean, String?) -> Unit
    ) {
        // The socket is read once into a local, so a concurrent disconnect cannot null it between
        // the check and the send.
        val ws = activeWebSocket
        // Fails at once, through the callback on the caller's thread, unless the status is
        // AUTHENTICATED.
        if (ws == null || _connectionStatus.value != ConnectionStatus.AUTHENTICATED) {
            Log.w(TAG, "WebSocket not authenticated. Status: ${_connectionStatus.value}")
            onSent(false, null)
            return
        }

        try {
            // Each frame gets a new request id. The callback is keyed by it and is distinct from
            // the idempotency key, which the caller may reuse across retries.
            val requestId = java.util.UUID.randomUUID().toString()
            // The text is only Base64-encoded, not encrypted, which matches the "plain" label.
            // NO_WRAP keeps it on one line; for example "hi" becomes "aGk=".
            val base64Payload = android.util.Base64.encodeToString(text.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)

            val payloadObj = JsonObject().apply {
                addProperty("type", "send_message")
                addProperty("request_id", requestId)
                add("data", JsonObject().apply {
                    // The default key is a new UUID on each call. A retry that should count as the
                    // same message must pass the original key.
                    addProperty("idempotency_key", idempotencyKey)
                    addProperty("conversation_id", conversationId)
                    addProperty("content_type", contentType)
                    addProperty("encryption", "plain")
                    addProperty("protocol", 1)
                    addProperty("priority", 1)
                    addProperty("encrypted_payload", base64Payload)
                })
            }

            // The callback is registered before the send, so an acknowledgement that arrives
            // immediately can still find it.
            pendingSendCallbacks[requestId] = onSent

            val queued = ws.send(payloadObj.toString())
            // A frame that could not be queued will never be answered, so its callback is removed
            // and failed here to avoid leaving it in the map.
            if (!queued) {
                pendingSendCallbacks.remove(requestId)
                onSent(false, null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send live message: ${e.message}")
            onSent(false, null)
        }
    }

    // -------------------------------------------------------------
    // 4. Contact Graph & Invitation REST Queries
    // -------------------------------------------------------------

    fun createOrResolveDirectChat(
        contactName: String,
        phoneNumber: String,
        requireInvitation: Boolean = false,
        onComplete: (String, String, String) -> Unit
    ) {
        // This method checks no token first. Without one, the header is "Bearer " and the server's
        // refusal arrives as the empty-strings result.
        val cleanUrl = "$serverBaseUrl/api/conversations/direct"
        val payload = JsonObject().apply {
            addProperty("phone_number", phoneNumber)
            addProperty("contact_name", contactName)
            if (requireInvitation) {
                addProperty("require_invitation", true)
            }
        }
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = payload.toString().toRequestBody(mediaType)

        val request = Request.Builder()
            .url(cleanUrl)
            .addHeader("Authorization", "Bearer $accessToken")
            .post(requestBody)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Every failure reports three empty strings (id, last message status, invitation
                // status), so callers tell failure from success by the empty id.
                onComplete("", "", "")
            }

            override fun onResponse(call: Call, response: Response) {
                val resStr = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    try {
                        val root = JsonParser.parseString(resStr).asJsonObject
                        // Accepts either a {"conversation": {...}} wrapper or the conversation
                        // object at the top level.
                        val conv = root.get("conversation")?.asJsonObject ?: root
                        val convIdStr = conv.get("id")?.asString ?: ""
                        val msgStatus = conv.get("last_message_status")?.asString ?: ""
                        val invStatus = conv.get("invitation_status")?.asString ?: ""
                        onComplete(convIdStr, msgStatus, invStatus)
                    } catch (e: Exception) {
                        onComplete("", "", "")
                    }
                } else {
                    onComplete("", "", "")
                }
            }
        })
    }

    fun searchUsers(query: String = "", onResult: (List<GapporaUserContact>) -> Unit) {
        if (accessToken.isBlank()) {
            onResult(emptyList())
            return
        }
        // The query is form-encoded, so spaces become "+". A blank query sends "q=" and leaves the
        // result to the server.
        val encodedQ = try { URLEncoder.encode(query, "UTF-8") } catch (e: Exception) { query }
        val cleanUrl = "$serverBaseUrl/api/users/search?q=$encodedQ&kind=direct"
        val request = Request.Builder()
            .url(cleanUrl)
            .addHeader("Authorization", "Bearer $accessToken")
            .get()
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult(emptyList())
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string()
                if (response.isSuccessful) {
                    try {
                        val root = JsonParser.parseString(bodyStr ?: "{}")
                        // Accepts either a bare array or an object with a "users" array. Missing
                        // arrays give an empty list, and a non-object element throws, which turns
                        // the whole result into an empty list.
                        val users = if (root.isJsonArray) root.asJsonArray else root.asJsonObject.getAsJsonArray("users") ?: com.google.gson.JsonArray()
                        val list = ArrayList<GapporaUserContact>()
                        for (el in users) {
                            val u = el.asJsonObject
                            list.add(
                                GapporaUserContact(
                                userId = u.get("id")?.asString ?: "",
                                username = u.get("username")?.asString ?: "",
                                phoneNumber = u.get("phone_number")?.asString ?: "",
                                carrier = u.get("carrier")?.asString ?: "",
                            )
                            )
                        }
                        onResult(list)
                    } catch (e: Exception) {
                        onResult(emptyList())
                    }
                } else {
                    onResult(emptyList())
                }
            }
        })
    }

    /**
     * Every failure, including a missing token, a network error, a bad status or a bad body, comes
     * back as an empty list, so "none nearby" and "failed" look the same.
     */
    fun fetchNearbyDevices(onResult: (List<NearbyPeerDevice>) -> Unit) {
        if (accessToken.isBlank()) {
            onResult(emptyList())
            return
        }
        val cleanUrl = "$serverBaseUrl/api/nearby/devices"
        val request = Request.Builder()
            .url(cleanUrl)
            .addHeader("Authorization", "Bearer $accessToken")
            .get()
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult(emptyList())
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string()
                if (response.isSuccessful) {
                    try {
                        val root = JsonParser.parseString(bodyStr ?: "{}")
                        // Each field treats JSON null like a missing key. The defaults are
                        // "Android" for the model, 0 for rssi and "Wi-Fi LAN" for the transport.
                        val devices = if (root.isJsonArray) root.asJsonArray else root.asJsonObject.getAsJsonArray("devices") ?: com.google.gson.JsonArray()
                        val list = ArrayList<NearbyPeerDevice>()
                        for (el in devices) {
                            val d = el.asJsonObject
                            list.add(
                                NearbyPeerDevice(
                                    userId = d.get("user_id")?.takeIf { !it.isJsonNull }?.asString ?: "",
                                    username = d.get("username")?.takeIf { !it.isJsonNull }?.asString ?: "",
                                    phoneNumber = d.get("phone_number")?.takeIf { !it.isJsonNull }?.asString ?: "",
                                    carrier = d.get("carrier")?.takeIf { !it.isJsonNull }?.asString ?: "",
                                    deviceModel = d.get("device_model")?.takeIf { !it.isJsonNull }?.asString ?: "Android",
                                    signalStrength = if (d.has("rssi") && !d.get("rssi").isJsonNull) d.get("rssi").asInt else 0,
                                    transport = d.get("transport")?.takeIf { !it.isJsonNull }?.asString ?: "Wi-Fi LAN",
                                )
                            )
                        }
                        onResult(list)
                    } catch (e: Exception) {
                        onResult(emptyList())
                    }
                } else {
                    onResult(emptyList())
                }
            }
        })
    }

    fun fetchInvitations(onResult: (List<PendingInvitation>) -> Unit) {
        if (accessToken.isBlank()) {
            onResult(emptyList())
            return
        }
        val cleanUrl = "$serverBaseUrl/api/invitations"
        val request = Request.Builder()
            .url(cleanUrl)
            .addHeader("Authorization", "Bearer $accessToken")
            .get()
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult(emptyList())
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string()
                if (response.isSuccessful) {
                    try {
                        val root = JsonParser.parseString(bodyStr ?: "{}")
                        // Array or {"invitations": [...]}. The description is read from "message"
                        // and the inviter from "sender_username".
                        val invs = if (root.isJsonArray) root.asJsonArray else root.asJsonObject.getAsJsonArray("invitations") ?: com.google.gson.JsonArray()
                        val list = ArrayList<PendingInvitation>()
                        for (el in invs) {
                            val inv = el.asJsonObject
                            list.add(
                                PendingInvitation(
                                id = inv.get("id")?.asString ?: "",
                                conversationId = inv.get("conversation_id")?.asString ?: "",
                                title = inv.get("title")?.asString ?: "",
                                description = inv.get("message")?.asString ?: "",
                                inviterUsername = inv.get("sender_username")?.asString ?: "",
                                createdAt = inv.get("created_at")?.asString ?: "",
                            )
                            )
                        }
                        onResult(list)
                    } catch (e: Exception) {
                        onResult(emptyList())
                    }
                } else {
                    onResult(emptyList())
                }
            }
        })
    }

    /**
     * A success with an unreadable body still reports true, just without a conversation id. A
     * conversation_id that is missing from the body also comes back as null.
     */
    fun respondToInvitation(invitationId: String, accept: Boolean, onComplete: (Boolean, String?) -> Unit) {
        if (accessToken.isBlank()) {
            onComplete(false, null)
            return
        }
        val cleanUrl = "$serverBaseUrl/api/invitations/$invitationId/respond"
        val payload = JsonObject().apply {
            addProperty("accept", accept)
        }
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = payload.toString().toRequestBody(mediaType)
        val request = Request.Builder()
            .url(cleanUrl)
            .addHeader("Authorization", "Bearer $accessToken")
            .post(requestBody)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onComplete(false, null)
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string()
                if (response.isSuccessful) {
                    try {
                        val root = JsonParser.parseString(bodyStr ?: "{}")
                        // A body that is valid JSON but not an object (an array, say) counts as
                        // success with a null conversation id.
                        val convId = if (root.isJsonObject) root.asJsonObject.get("conversation_id")?.asString else null
                        onComplete(true, convId)
                    } catch (e: Exception) {
                        onComplete(true, null)
                    }
                } else {
                    onComplete(false, null)
                }
            }
        })
    }

    /**
     * Response handling is delegated to ConversationsCallback, which gets both callbacks. The only
     * failure this method reports itself is a missing token.
     */
    fun fetchConversations(
        onSuccess: (List<ServerConversation>) -> Unit,
        onError: (String) -> Unit
    ) {
        if (accessToken.isBlank()) {
            onError("Not authenticated")
            return
        }
        val cleanUrl = "$serverBaseUrl/api/conversations"
        val request = Request.Builder()
            .url(cleanUrl)
            .addHeader("Authorization", "Bearer $accessToken")
            .get()
            .build()

        // ConversationsCallback reads every field of a conversation (peer, role, status, …).
        okHttpClient.newCall(request).enqueue(ConversationsCallback(onError, onSuccess))
    }

    /**
     * Unlike the other fetchers, this one delivers every outcome through runOnMain, including the
     * missing-token case, so callers can update the UI directly. onError defaults to a no-op.
     */
    fun fetchMessageDeliveries(
        conversationId: String,
        messageId: String,
        onSuccess: (MessageDeliveries) -> Unit,
        onError: (String) -> Unit = {},
    ) {
        if (accessToken.isBlank()) {
            runOnMain { onError("Not authenticated") }
            return
        }
        // Both ids go into the path without encoding.
        val cleanUrl = "$serverBaseUrl/api/conversations/$conversationId/messages/$messageId/deliveries"
        val request = Request.Builder()
            .url(cleanUrl)
            .addHeader("Authorization", "Bearer $accessToken")
            .get()
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnMain { onError(e.message ?: "Delivery fetch failed") }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) {
                    runOnMain { onError("Server responded: ${response.code}") }
                    return
                }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    // Entries without recipient_id are dropped rather than failing the whole list.
                    // A missing "deliveries" array gives an empty list.
                    val deliveries = root.getAsJsonArray("deliveries")?.mapNotNull { element ->
                        val item = element.asJsonObject
                        RecipientDelivery(
                            recipientId = item.get("recipient_id")?.asString ?: return@mapNotNull null,
                            username = item.get("username")?.asString.orEmpty(),
                            phoneNumber = item.get("phone_number")?.asString.orEmpty(),
                            status = item.get("status")?.asString ?: "sent",
                            updatedAt = item.get("updated_at")?.asString.orEmpty(),
                        )
                    } ?: emptyList()
                    // Every summary value must be numeric. A non-number value makes asInt throw,
                    // and the whole call then reports "Parse failed".
                    val summary = root.getAsJsonObject("summary")?.entrySet()?.associate { (key, value) ->
                        key to value.asInt
                    } ?: emptyMap()
                    runOnMain {
                        onSuccess(
                            MessageDeliveries(
                                messageId = root.get("message_id")?.asString ?: messageId,
                                deliveries = deliveries,
                                summary = summary,
                            )
                        )
                    }
                } catch (e: Exception) {
                    runOnMain { onError("Parse failed: ${e.message}") }
                }
            }
        })
    }

    // -------------------------------------------------------------
    // Authenticated request helpers
    // -------------------------------------------------------------

    private fun authedJsonPost(path: String, method: String, payload: JsonObject): Request {
        val jsonMedia = "application/json; charset=utf-8".toMediaType()
        val body = payload.toString().toRequestBody(jsonMedia)
        val builder = Request.Builder()
            .url("$serverBaseUrl$path")
            .addHeader("Authorization", "Bearer $accessToken")
        return when (method.uppercase()) {
            "PUT" -> builder.put(body).build()
            "DELETE" -> builder.delete(body).build()
            else -> builder.post(body).build()
        }
    }

    /**
     * Like authedJsonPost, the path is appended raw to serverBaseUrl, so it must start with "/"
     * and have any ids already safe for a URL.
     */
    private fun authedGet(path: String): Request {
        return Request.Builder()
            .url("$serverBaseUrl$path")
            .addHeader("Authorization", "Bearer $accessToken")
            .get()
            .build()
    }

    /**
     * A DELETE with no body. Callers that need a body use authedJsonPost with "DELETE".
     */
    private fun authedDelete(path: String): Request {
        return Request.Builder()
            .url("$serverBaseUrl$path")
            .addHeader("Authorization", "Bearer $accessToken")
            .delete()
            .build()
    }

    /**
     * Only non-blank fields are sent, so a field can be left unchanged but not cleared. With all
     * four blank, an empty JSON object is PUT.
     */
    fun updateProfileOnServer(
        username: String = "",
        phoneNumber: String = "",
        carrier: String = "",
        preferredLanguage: String = "",
        onResult: (Boolean, String?) -> Unit,
    ) {
        if (accessToken.isBlank()) {
            onResult(false, "not_registered")
            return
        }
        val payload = JsonObject().apply {
            if (username.isNotBlank()) addProperty("username", username.trim())
            if (phoneNumber.isNotBlank()) addProperty("phone_number", phoneNumber.trim())
            if (carrier.isNotBlank()) addProperty("carrier", carrier.trim())
            // The language is normalised the same way as in registerDevice: trimmed and
            // lowercased.
            if (preferredLanguage.isNotBlank()) addProperty("preferred_language", preferredLanguage.trim().lowercase())
        }
        okHttpClient.newCall(authedJsonPost("/api/me/profile", "PUT", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onResult(false, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (response.isSuccessful) {
                    onResult(true, null)
                } else {
                    // The error text is taken from the first of error.message, a plain error
                    // string, or "server_<code>". Any parse failure also falls back to
                    // "server_<code>", for example "server_409".
                    val message = try {
                        val root = JsonParser.parseString(body ?: "{}").asJsonObject
                        root.getAsJsonObject("error")?.get("message")?.asString
                            ?: root.get("error")?.asString
                            ?: "server_${response.code}"
                    } catch (_: Exception) {
                        "server_${response.code}"
                    }
                    onResult(false, message)
                }
            }
        })
    }

    /**
     * Fire-and-forget: the outcome of the request is ignored, so the caller cannot learn whether
     * the server took the change.
     */
    fun setNearbyDiscoveryOnServer(enabled: Boolean) {
        if (accessToken.isBlank()) return
        val payload = JsonObject().apply {
            addProperty("enabled", enabled)
        }
        okHttpClient.newCall(authedJsonPost("/api/me/nearby", "PUT", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = Unit
            override fun onResponse(call: Call, response: Response) = Unit
        })
    }

    fun resolveNearbyTokens(tokens: List<String>, onResult: (List<NearbyPeerDevice>) -> Unit) {
        if (accessToken.isBlank() || tokens.isEmpty()) {
            onResult(emptyList()); return
        }
        val arr = com.google.gson.JsonArray()
        // Only the first 100 tokens are sent; the rest are silently dropped. An empty list returns
        // at once without a request.
        for (token in tokens.take(100)) arr.add(token)
        val payload = JsonObject().apply { add("tokens", arr) }
        okHttpClient.newCall(authedJsonPost("/api/nearby/resolve", "POST", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onResult(emptyList())
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) {
                    onResult(emptyList()); return
                }
                try {
                    val root = JsonParser.parseString(body ?: "{}")
                    // Parsed like fetchNearbyDevices, except the transport is always "Bluetooth"
                    // and the signal strength 0, whatever the server sends.
                    val devices = if (root.isJsonArray) root.asJsonArray else root.asJsonObject.getAsJsonArray("devices") ?: com.google.gson.JsonArray()
                    val list = ArrayList<NearbyPeerDevice>()
                    for (el in devices) {
                        val d = el.asJsonObject
                        list.add(
                            NearbyPeerDevice(
                                userId = d.get("user_id")?.takeIf { !it.isJsonNull }?.asString ?: "",
                                username = d.get("username")?.takeIf { !it.isJsonNull }?.asString ?: "",
                                phoneNumber = d.get("phone_number")?.takeIf { !it.isJsonNull }?.asString ?: "",
                                carrier = d.get("carrier")?.takeIf { !it.isJsonNull }?.asString ?: "",
                                deviceModel = d.get("device_model")?.takeIf { !it.isJsonNull }?.asString ?: "Android",
                                signalStrength = 0,
                                transport = "Bluetooth",
                            )
                        )
                    }
                    onResult(list)
                } catch (_: Exception) {
                    onResult(emptyList())
                }
            }
        })
    }

    /**
     * Duplicates are removed first, then at most 2000 numbers are sent. For example, 2500 numbers
     * with 600 repeats leave 1900 distinct ones, and all of them are sent.
     */
    fun matchContacts(numbers: List<String>, onResult: (List<GapporaUserContact>) -> Unit) {
        if (accessToken.isBlank() || numbers.isEmpty()) {
            onResult(emptyList())
            return
        }
        val arr = com.google.gson.JsonArray()
        for (n in numbers.distinct().take(2000)) arr.add(n)
        val payload = JsonObject().apply { add("numbers", arr) }
        okHttpClient.newCall(authedJsonPost("/api/contacts/match", "POST", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onResult(emptyList())
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) {
                    onResult(emptyList()); return
                }
                try {
                    val root = JsonParser.parseString(body ?: "{}")
                    // The matched users come back as a bare array or under "contacts", and are
                    // read with the same fields as in searchUsers.
                    val usersArray = if (root.isJsonArray) root.asJsonArray else root.asJsonObject.getAsJsonArray("contacts") ?: com.google.gson.JsonArray()
                    val list = ArrayList<GapporaUserContact>()
                    for (el in usersArray) {
                        val u = el.asJsonObject
                        list.add(
                            GapporaUserContact(
                                userId = u.get("id")?.asString ?: "",
                                username = u.get("username")?.asString ?: "",
                                phoneNumber = u.get("phone_number")?.asString ?: "",
                                carrier = u.get("carrier")?.asString ?: "",
                            )
                        )
                    }
                    onResult(list)
                } catch (_: Exception) {
                    onResult(emptyList())
                }
            }
        })
    }

    /**
     * onComplete gets either a new conversation id or an error. On a failed status the error is
     * the raw response body, not a parsed message.
     */
    fun createGroup(
        title: String,
        description: String = "",
        memberUserIds: List<String>,
        type: String = "group",
        avatarUrl: String = "",
        onComplete: (String?, String?) -> Unit,
    ) {
        if (accessToken.isBlank()) {
            onComplete(null, "not_authenticated")
            return
        }
        val payload = JsonObject().apply {
            addProperty("title", title.trim())
            addProperty("type", type)
            if (description.isNotBlank()) addProperty("description", description.trim())
            if (avatarUrl.isNotBlank()) addProperty("avatar_url", avatarUrl.trim())
            val arr = JsonArray().apply {
                // Repeated member ids are sent once. The list is sent as given otherwise, so
                // whether the caller's own id belongs there is up to the caller.
                memberUserIds.distinct().forEach { add(it) }
            }
            add("member_user_ids", arr)
        }
        okHttpClient.newCall(authedJsonPost("/api/conversations", "POST", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(null, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) {
                    onComplete(null, body ?: "create_failed")
                    return
                }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    val c = root.getAsJsonObject("conversation") ?: root
                    // If the reply has no id, onComplete receives (null, null): no conversation
                    // and no error either.
                    onComplete(c.get("id")?.asString, null)
                } catch (_: Exception) {
                    onComplete(null, "parse_failed")
                }
            }
        })
    }

    fun fetchGroupDetails(
        conversationId: String,
        onComplete: (GroupDetails?, String?) -> Unit,
    ) {
        if (accessToken.isBlank()) {
            onComplete(null, "not_authenticated")
            return
        }
        okHttpClient.newCall(authedGet("/api/conversations/$conversationId")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(null, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) {
                    onComplete(null, body ?: "fetch_failed")
                    return
                }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    val c = root.getAsJsonObject("conversation") ?: root
                    // toGroupDetails is applied to the conversation object, whether it came
                    // wrapped or at the top level.
                    val details = c.toGroupDetails()
                    onComplete(
                        if (details.id.isBlank()) {
                            details.copy(
                                id = conversationId,
                                title = c.get("title")?.asString ?: "Group",
                                type = "group",
                            )
                        } else details,
                        null
                    )
                } catch (_: Exception) {
                    onComplete(null, "parse_failed")
                }
            }
        })
    }

    fun updateGroup(
        conversationId: String,
        title: String,
        description: String = "",
        avatarUrl: String = "",
        onComplete: (Boolean, String?) -> Unit,
    ) {
        if (accessToken.isBlank()) {
            onComplete(false, "not_authenticated")
            return
        }
        // Unlike createGroup, all three fields are always sent, so a blank description or avatar
        // goes out as an empty string rather than being left out.
        val payload = JsonObject().apply {
            addProperty("title", title.trim())
            addProperty("description", description.trim())
            addProperty("avatar_url", avatarUrl.trim())
        }
        okHttpClient.newCall(authedJsonPost("/api/conversations/$conversationId", "PUT", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                // The shared pattern for simple mutations: (true, null) on success, otherwise
                // false with the raw body, or a fixed error code when there is no body.
                onComplete(response.isSuccessful, if (response.isSuccessful) null else body ?: "update_failed")
            }
        })
    }

    fun addGroupMembers(
        conversationId: String,
        memberUserIds: List<String>,
        onComplete: (Boolean, String?) -> Unit,
    ) {
        if (accessToken.isBlank()) {
            onComplete(false, "not_authenticated")
            return
        }
        val payload = JsonObject().apply {
            val arr = JsonArray().apply {
                // Repeated ids are sent once, as in createGroup.
                memberUserIds.distinct().forEach { add(it) }
            }
            add("member_user_ids", arr)
        }
        okHttpClient.newCall(authedJsonPost("/api/conversations/$conversationId/members", "POST", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                onComplete(response.isSuccessful, if (response.isSuccessful) null else body ?: "add_members_failed")
            }
        })
    }

    fun removeGroupMember(
        conversationId: String,
        memberUserId: String,
        onComplete: (Boolean, String?) -> Unit,
    ) {
        if (accessToken.isBlank()) {
            onComplete(false, "not_authenticated")
            return
        }
        // Both ids are placed raw in the path. The member id picks whose membership is removed,
        // while leaveGroup uses the caller's own membership path.
        okHttpClient.newCall(authedDelete("/api/conversations/$conversationId/members/$memberUserId")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                onComplete(response.isSuccessful, if (response.isSuccessful) null else body ?: "remove_member_failed")
            }
        })
    }

    fun updateGroupMemberRole(
        conversationId: String,
        memberUserId: String,
        role: String,
        onComplete: (Boolean, String?) -> Unit,
    ) {
        if (accessToken.isBlank()) {
            onComplete(false, "not_authenticated")
            return
        }
        val payload = JsonObject().apply {
            addProperty("role", role)
        }
        // The role string is passed through unchecked; the server decides which values it accepts.
        okHttpClient.newCall(
            authedJsonPost("/api/conversations/$conversationId/members/$memberUserId/role", "PUT", payload)
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                onComplete(response.isSuccessful, if (response.isSuccessful) null else body ?: "update_role_failed")
            }
        })
    }

    fun leaveGroup(conversationId: String, onComplete: (Boolean, String?) -> Unit) {
        if (accessToken.isBlank()) {
            onComplete(false, "not_authenticated")
            return
        }
        // Deletes the caller's own membership through a fixed "membership" path, so no user id is
        // needed.
        okHttpClient.newCall(authedDelete("/api/conversations/$conversationId/membership")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                onComplete(response.isSuccessful, if (response.isSuccessful) null else body ?: "leave_failed")
            }
        })
    }

    /**
     * Uses the same conversation path as fetchGroupDetails and updateGroup, with DELETE.
     */
    fun deleteGroup(conversationId: String, onComplete: (Boolean, String?) -> Unit) {
        if (accessToken.isBlank()) {
            onComplete(false, "not_authenticated")
            return
        }
        okHttpClient.newCall(authedDelete("/api/conversations/$conversationId")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                onComplete(response.isSuccessful, if (response.isSuccessful) null else body ?: "delete_failed")
            }
        })
    }

    fun joinGroup(conversationId: String, onComplete: (Boolean, String?) -> Unit) {
        if (accessToken.isBlank()) {
            onComplete(false, "not_authenticated")
            return
        }
        // An empty JSON object is sent because authedJsonPost always attaches a body.
        okHttpClient.newCall(authedJsonPost("/api/conversations/$conversationId/join", "POST", JsonObject())).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                onComplete(response.isSuccessful, if (response.isSuccessful) null else body ?: "join_failed")
            }
        })
    }

    fun createChannel(
        name: String,
        handle: String,
        description: String = "",
        onComplete: (ServerChannel?, String?) -> Unit,
    ) {
        // The name and handle are trimmed before sending, and a blank description is left out.
        if (accessToken.isBlank()) { onComplete(null, "not_authenticated"); return }
        val payload = JsonObject().apply {
            addProperty("name", name.trim())
            addProperty("handle", handle.trim())
            if (description.isNotBlank()) addProperty("description", description.trim())
        }
        okHttpClient.newCall(authedJsonPost("/api/channels", "POST", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(null, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) { onComplete(null, body ?: "create_channel_failed"); return }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    val c = root.getAsJsonObject("channel") ?: root
                    onComplete(c.toServerChannel(), null)
                } catch (_: Exception) {
                    // If the success body cannot be parsed, this still reports success, with a
                    // channel built from the input and given a random UUID as its id. That id is
                    // never confirmed by the server.
                    onComplete(
                        ServerChannel(
                            id = UUID.randomUUID().toString(),
                            name = name,
                            handle = handle,
                            description = description
                        ), null
                    )
                }
            }
        })
    }

    fun fetchChannels(onComplete: (List<ServerChannel>, String?) -> Unit) {
        if (accessToken.isBlank()) { onComplete(emptyList(), "not_authenticated"); return }
        okHttpClient.newCall(authedGet("/api/channels")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(emptyList(), e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) { onComplete(emptyList(), body ?: "fetch_channels_failed"); return }
                try {
                    val root = JsonParser.parseString(body ?: "{}")
                    val arr = if (root.isJsonArray) root.asJsonArray else root.asJsonObject.getAsJsonArray("channels") ?: JsonArray()
                    // Array or {"channels": [...]}. Elements that are not objects are skipped
                    // instead of failing the list.
                    onComplete(arr.mapNotNull { el -> if (el.isJsonObject) el.asJsonObject.toServerChannel() else null }, null)
                } catch (_: Exception) { onComplete(emptyList(), "parse_failed") }
            }
        })
    }

    fun followChannel(channelId: String, onComplete: (Boolean, String?) -> Unit) {
        if (accessToken.isBlank()) { onComplete(false, "not_authenticated"); return }
        // follow and unfollow share one path, using POST and DELETE respectively.
        okHttpClient.newCall(authedJsonPost("/api/channels/$channelId/follow", "POST", JsonObject())).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                onComplete(response.isSuccessful, if (response.isSuccessful) null else body ?: "follow_failed")
            }
        })
    }

    fun unfollowChannel(channelId: String, onComplete: (Boolean, String?) -> Unit) {
        if (accessToken.isBlank()) { onComplete(false, "not_authenticated"); return }
        okHttpClient.newCall(authedDelete("/api/channels/$channelId/follow")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                onComplete(response.isSuccessful, if (response.isSuccessful) null else body ?: "unfollow_failed")
            }
        })
    }

    fun fetchChannelPosts(channelId: String, onComplete: (List<ServerChannelPost>, String?) -> Unit) {
        if (accessToken.isBlank()) { onComplete(emptyList(), "not_authenticated"); return }
        okHttpClient.newCall(authedGet("/api/channels/$channelId/posts")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(emptyList(), e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) { onComplete(emptyList(), body ?: "fetch_posts_failed"); return }
                try {
                    val root = JsonParser.parseString(body ?: "{}")
                    // Array or {"posts": [...]}. Elements that are not objects are skipped.
                    val arr = if (root.isJsonArray) root.asJsonArray else root.asJsonObject.getAsJsonArray("posts") ?: JsonArray()
                    onComplete(arr.mapNotNull { el -> if (el.isJsonObject) el.asJsonObject.toServerChannelPost() else null }, null)
                } catch (_: Exception) { onComplete(emptyList(), "parse_failed") }
            }
        })
    }

    fun createChannelPost(
        channelId: String,
        content: String,
        mediaUrl: String = "",
        mediaType: String = "",
        onComplete: (ServerChannelPost?, String?) -> Unit,
    ) {
        if (accessToken.isBlank()) { onComplete(null, "not_authenticated"); return }
        val payload = JsonObject().apply {
            // The trimmed text is sent under both "content" and "text", and the server reads
            // whichever it expects.
            addProperty("content", content.trim())
            addProperty("text", content.trim())
            if (mediaUrl.isNotBlank()) addProperty("media_url", mediaUrl.trim())
            if (mediaType.isNotBlank()) addProperty("media_type", mediaType.trim())
        }
        okHttpClient.newCall(authedJsonPost("/api/channels/$channelId/posts", "POST", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(null, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) { onComplete(null, body ?: "create_post_failed"); return }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    val p = root.getAsJsonObject("post") ?: root
                    onComplete(p.toServerChannelPost(), null)
                } catch (_: Exception) {
                    // On an unreadable success body, a local post stands in. It gets a random id
                    // and the current user as author, with the untrimmed input content.
                    onComplete(
                        ServerChannelPost(
                            id = UUID.randomUUID().toString(),
                            channelId = channelId,
                            authorUserId = currentUserId,
                            content = content,
                            mediaUrl = mediaUrl,
                            mediaType = mediaType
                        ), null
                    )
                }
            }
        })
    }

    fun reactChannelPost(
        channelId: String,
        postId: String,
        reaction: String,
        onComplete: (Boolean, String?) -> Unit,
    ) {
        if (accessToken.isBlank()) { onComplete(false, "not_authenticated"); return }
        // The reaction string is sent unchanged, with no checks on the client side.
        val payload = JsonObject().apply { addProperty("reaction", reaction) }
        okHttpClient.newCall(authedJsonPost("/api/channels/$channelId/posts/$postId/reactions", "POST", payload))
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = onComplete(false, e.message)
                override fun onResponse(call: Call, response: Response) {
                    val body = response.body?.string()
                    onComplete(response.isSuccessful, if (response.isSuccessful) null else body ?: "react_failed")
                }
            })
    }

    fun createSharedSpace(
        title: String,
        description: String = "",
        kind: String = "community",
        onComplete: (ServerSharedSpace?, String?) -> Unit,
    ) {
        if (accessToken.isBlank()) { onComplete(null, "not_authenticated"); return }
        // The description is always sent, even when blank, and the member list is always an empty
        // array. Members are not chosen at creation.
        val payload = JsonObject().apply {
            addProperty("title", title.trim())
            addProperty("description", description.trim())
            addProperty("kind", kind)
            add("member_user_ids", JsonArray())
        }
        okHttpClient.newCall(authedJsonPost("/api/spaces", "POST", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(null, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) { onComplete(null, body ?: "create_space_failed"); return }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    val s = root.getAsJsonObject("space") ?: root
                    onComplete(s.toServerSharedSpace(), null)
                } catch (_: Exception) {
                    // On an unreadable success body, a local space with a random id, named from
                    // the untrimmed title, is reported as success.
                    onComplete(
                        ServerSharedSpace(
                            id = UUID.randomUUID().toString(),
                            name = title,
                            description = description
                        ), null
                    )
                }
            }
        })
    }

    fun fetchSharedSpaces(onComplete: (List<ServerSharedSpace>, String?) -> Unit) {
        if (accessToken.isBlank()) { onComplete(emptyList(), "not_authenticated"); return }
        okHttpClient.newCall(authedGet("/api/spaces")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(emptyList(), e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) { onComplete(emptyList(), body ?: "fetch_spaces_failed"); return }
                try {
                    val root = JsonParser.parseString(body ?: "{}")
                    // Array or {"spaces": [...]}. Elements that are not objects are skipped.
                    val arr = if (root.isJsonArray) root.asJsonArray else root.asJsonObject.getAsJsonArray("spaces") ?: JsonArray()
                    onComplete(arr.mapNotNull { el -> if (el.isJsonObject) el.asJsonObject.toServerSharedSpace() else null }, null)
                } catch (_: Exception) { onComplete(emptyList(), "parse_failed") }
            }
        })
    }

    fun fetchSharedSpace(spaceId: String, onComplete: (ServerSharedSpace?, String?) -> Unit) {
        if (accessToken.isBlank()) { onComplete(null, "not_authenticated"); return }
        okHttpClient.newCall(authedGet("/api/spaces/$spaceId")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(null, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) { onComplete(null, body ?: "fetch_space_failed"); return }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    // Accepts either a {"space": {...}} wrapper or a bare object.
                    val s = root.getAsJsonObject("space") ?: root
                    onComplete(s.toServerSharedSpace(), null)
                } catch (_: Exception) { onComplete(null, "parse_failed") }
            }
        })
    }

    /**
     * Links an existing conversation or asks for a new group by title. Each is sent only when
     * non-blank. Both blank sends an empty object.
     */
    fun addCommunityGroup(
        spaceId: String,
        conversationId: String = "",
        groupTitle: String = "",
        onComplete: (Boolean, String?, String?) -> Unit,
    ) {
        if (accessToken.isBlank()) { onComplete(false, null, "not_authenticated"); return }
        val payload = JsonObject().apply {
            if (conversationId.isNotBlank()) addProperty("conversation_id", conversationId.trim())
            if (groupTitle.isNotBlank()) addProperty("group_title", groupTitle.trim())
        }
        okHttpClient.newCall(authedJsonPost("/api/spaces/$spaceId/groups", "POST", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false, null, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) { onComplete(false, null, body ?: "add_community_group_failed"); return }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    // The id comes from the first of a top-level conversation_id, conversation.id,
                    // or the id that was passed in.
                    val convId = root.get("conversation_id")?.asString
                        ?: root.getAsJsonObject("conversation")?.get("id")?.asString
                        ?: conversationId
                    // A blank result is turned into null. A success body that cannot be parsed
                    // still reports success, with the passed-in id or null.
                    onComplete(true, convId.ifBlank { null }, null)
                } catch (_: Exception) { onComplete(true, conversationId.ifBlank { null }, null) }
            }
        })
    }

    /**
     * A two-argument callback form. It sends no group title and drops the resulting conversation
     * id.
     */
    fun addCommunityGroup(spaceId: String, conversationId: String, onComplete: (Boolean, String?) -> Unit) {
        addCommunityGroup(spaceId, conversationId, "") { ok, _, err -> onComplete(ok, err) }
    }

    fun removeCommunityGroup(spaceId: String, conversationId: String, onComplete: (Boolean, String?) -> Unit) {
        if (accessToken.isBlank()) { onComplete(false, "not_authenticated"); return }
        okHttpClient.newCall(authedDelete("/api/spaces/$spaceId/groups/$conversationId")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                onComplete(response.isSuccessful, if (response.isSuccessful) null else body ?: "remove_community_group_failed")
            }
        })
    }

    fun joinCommunityGroup(spaceId: String, conversationId: String, onComplete: (Boolean, String?) -> Unit) {
        if (accessToken.isBlank()) { onComplete(false, "not_authenticated"); return }
        // Both ids go into the path, and the body is an empty object.
        okHttpClient.newCall(authedJsonPost("/api/spaces/$spaceId/join-group/$conversationId", "POST", JsonObject())).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onComplete(false, e.message)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                onComplete(response.isSuccessful, if (response.isSuccessful) null else body ?: "join_community_group_failed")
            }
        })
    }

    // -------------------------------------------------------------
    // Status / stories REST
    // -------------------------------------------------------------

    fun fetchStatuses(
        onSuccess: (
            sharedStatuses: List<ServerStatusItem>,
            directGroups: List<ServerContactStatusGroup>,
            unsyncedStatuses: List<ServerContactStatusGroup>,
            channelStatuses: List<ServerContactStatusGroup>,
        ) -> Unit,
        onError: (String) -> Unit,
    ) {
        // All four lists come from one GET. Each missing array becomes an empty list rather than
        // an error.
        if (accessToken.isBlank()) {
            onError("not_authenticated")
            return
        }
        okHttpClient.newCall(authedGet("/api/statuses")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onError(e.message ?: "Network error")
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) {
                    onError(body ?: "Server responded: ${response.code}")
                    return
                }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    // A local helper so the three grouped lists share the same root and the same
                    // skipping of elements that fail to convert.
                    fun parseGroups(key: String): List<ServerContactStatusGroup> {
                        val arr = root.getAsJsonArray(key) ?: return emptyList()
                        return arr.mapNotNull { el -> el.toServerContactStatusGroup() }
                    }
                    // Items that toServerStatusItem cannot turn into a status are dropped through
                    // mapNotNull.
                    val shared = root.getAsJsonArray("shared_statuses")?.mapNotNull { it.toServerStatusItem() } ?: emptyList()
                    onSuccess(
                        shared,
                        parseGroups("direct_groups"),
                        parseGroups("unsynced_statuses"),
                        parseGroups("channel_statuses"),
                    )
                } catch (e: Exception) {
                    onError("Parse failed: ${e.message}")
                }
            }
        })
    }

    fun createStatus(
        contentType: String,
        caption: String,
        mediaUrl: String? = null,
        mediaId: String? = null,
        bgColor: String = "",
        privacyScope: String = "all_contacts",
        excludedUserIds: List<String>? = null,
        includedUserIds: List<String>? = null,
        onSuccess: (statusId: String, createdAt: String) -> Unit,
        onError: (String) -> Unit,
    ) {
        if (accessToken.isBlank()) {
            onError("not_authenticated")
            return
        }
        val payload = JsonObject().apply {
            addProperty("content_type", contentType)
            addProperty("caption", caption)
            if (!mediaUrl.isNullOrBlank()) addProperty("media_url", mediaUrl)
            if (!mediaId.isNullOrBlank()) addProperty("media_id", mediaId)
            // The background colour and privacy scope are always sent, including an empty colour.
            // The user-id lists are sent only when non-empty.
            addProperty("background_color", bgColor)
            addProperty("privacy_scope", privacyScope)
            if (!excludedUserIds.isNullOrEmpty()) {
                val arr = JsonArray().apply { excludedUserIds.forEach { add(it) } }
                add("excluded_user_ids", arr)
            }
            if (!includedUserIds.isNullOrEmpty()) {
                val arr = JsonArray().apply { includedUserIds.forEach { add(it) } }
                add("included_user_ids", arr)
            }
        }
        okHttpClient.newCall(authedJsonPost("/api/statuses", "POST", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onError(e.message ?: "Network error")
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) {
                    onError(body ?: "Create failed: ${response.code}")
                    return
                }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    val status = root.getAsJsonObject("status")
                    // The id comes from status.id, or a top-level status_id, or failing both a
                    // random local UUID, so success always carries some id. createdAt is empty
                    // when the server omits it.
                    val id = status?.get("id")?.asString ?: root.get("status_id")?.asString ?: java.util.UUID.randomUUID().toString()
                    val created = status?.get("created_at")?.asString ?: ""
                    onSuccess(id, created)
                } catch (e: Exception) {
                    onError("Parse failed: ${e.message}")
                }
            }
        })
    }

    fun recordStatusView(
        statusId: String,
        readReceipts: Boolean = true,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // With no token it returns without calling either callback.
        if (accessToken.isBlank()) return
        val payload = JsonObject().apply { addProperty("read_receipts", readReceipts) }
        okHttpClient.newCall(authedJsonPost("/api/statuses/$statusId/view", "POST", payload)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onError(e.message ?: "Network error")
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) onSuccess() else onError("View failed: ${response.code}")
                // The body is never read here, so the response is closed explicitly to release the
                // connection.
                response.close()
            }
        })
    }

    fun fetchStatusViewers(
        statusId: String,
        onSuccess: (List<ServerStatusViewer>) -> Unit,
        onError: (String) -> Unit,
    ) {
        if (accessToken.isBlank()) {
            onError("not_authenticated")
            return
        }
        okHttpClient.newCall(authedGet("/api/statuses/$statusId/viewers")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onError(e.message ?: "Network error")
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) {
                    onError(body ?: "Server responded: ${response.code}")
                    return
                }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    val viewers = root.getAsJsonArray("viewers")?.mapNotNull { el ->
                        if (!el.isJsonObject) return@mapNotNull null
                        val o = el.asJsonObject
                        // The username is read from "name" first, then "username", and the view
                        // time from "seen_at". Non-object entries are skipped.
                        ServerStatusViewer(
                            userId = o.get("user_id")?.asString ?: "",
                            username = o.get("name")?.asString ?: o.get("username")?.asString ?: "",
                            viewedAt = o.get("seen_at")?.asString ?: "",
                        )
                    } ?: emptyList()
                    onSuccess(viewers)
                } catch (e: Exception) {
                    onError("Parse failed: ${e.message}")
                }
            }
        })
    }

    fun deleteStatus(statusId: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        if (accessToken.isBlank()) {
            onError("not_authenticated")
            return
        }
        okHttpClient.newCall(authedDelete("/api/statuses/$statusId")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onError(e.message ?: "Network error")
            override fun onResponse(call: Call, response: Response) {
                // On failure the server's body text is passed through as the error when there is
                // one.
                if (response.isSuccessful) onSuccess() else onError(response.body?.string() ?: "Delete failed: ${response.code}")
                response.close()
            }
        })
    }

    /**
     * mute and unmute share the same per-user path with POST and DELETE. Only the status code is
     * reported.
     */
    fun muteStatus(targetUserId: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        if (accessToken.isBlank()) {
            onError("not_authenticated")
            return
        }
        okHttpClient.newCall(authedJsonPost("/api/statuses/mute/$targetUserId", "POST", JsonObject())).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onError(e.message ?: "Network error")
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) onSuccess() else onError("Mute failed: ${response.code}")
            }
        })
    }

    fun unmuteStatus(targetUserId: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        if (accessToken.isBlank()) {
            onError("not_authenticated")
            return
        }
        okHttpClient.newCall(authedDelete("/api/statuses/mute/$targetUserId")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onError(e.message ?: "Network error")
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) onSuccess() else onError("Unmute failed: ${response.code}")
            }
        })
    }

    // -------------------------------------------------------------
    // File / Media Uploads
    // -------------------------------------------------------------

    fun uploadMediaFile(
        file: File,
        mimeType: String,
        onSuccess: (mediaUrl: String, mediaId: String) -> Unit,
        onError: (String) -> Unit
    ) {
        if (accessToken.isBlank()) {
            onError("not_authenticated")
            return
        }

        // An unparseable MIME type falls back to application/octet-stream.
        val mediaTypeObj = mimeType.toMediaTypeOrNull() ?: "application/octet-stream".toMediaTypeOrNull()
        // The single multipart part is named "file" and keeps the file's own name. The file is
        // streamed from disk when the request is sent.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mediaTypeObj))
            .build()

        val req = Request.Builder()
            .url("$serverBaseUrl/api/media/upload")
            .addHeader("Authorization", "Bearer $accessToken")
            .post(requestBody)
            .build()

        okHttpClient.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onError(e.message ?: "Upload network error")
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) {
                    onError(body ?: "Server error: ${response.code}")
                    return
                }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    val url = root.get("media_url")?.asString ?: ""
                    val id = root.get("media_id")?.asString ?: ""
                    onSuccess(url, id)
                } catch (e: Exception) {
                    onError("Parse failure: ${e.message}")
                }
            }
        })
    }

    /**
     * Posts to the same upload endpoint as uploadMediaFile, but from bytes already in memory and
     * with a caller-chosen file name.
     */
    fun uploadStatusMedia(
        fileBytes: ByteArray,
        fileName: String,
        mimeType: String,
        onSuccess: (mediaUrl: String, mediaId: String) -> Unit,
        onError: (String) -> Unit,
    ) {
        if (accessToken.isBlank()) {
            onError("not_authenticated")
            return
        }
        // The same MIME fallback as uploadMediaFile.
        val mediaTypeObj = mimeType.toMediaTypeOrNull() ?: "application/octet-stream".toMediaTypeOrNull()
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, fileBytes.toRequestBody(mediaTypeObj))
            .build()
        val req = Request.Builder()
            .url("$serverBaseUrl/api/media/upload")
            .addHeader("Authorization", "Bearer $accessToken")
            .post(requestBody)
            .build()
        okHttpClient.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onError(e.message ?: "Upload network error")
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                if (!response.isSuccessful) {
                    onError(body ?: "Server error: ${response.code}")
                    return
                }
                try {
                    val root = JsonParser.parseString(body ?: "{}").asJsonObject
                    // Missing fields come back as empty strings, so a success can carry an empty
                    // URL or id.
                    onSuccess(root.get("media_url")?.asString ?: "", root.get("media_id")?.asString ?: "")
                } catch (e: Exception) {
                    onError("Parse failure: ${e.message}")
                }
            }
        })
    }

    /**
     * Closes the socket on purpose and leaves the token as it is.
     */
    fun disconnect() {
        // The flag is set before the close so that any reconnect requested as the socket shuts
        // down is ignored by scheduleReconnect.
        isIntentionalClose = true
        reconnectJob?.cancel()
        // Uses normal close code 1000.
        activeWebSocket?.close(1000, "User logout")
        activeWebSocket = null
        // Setting DISCONNECTED means the next connectWebSocket skips the same-session check and
        // opens a fresh socket.
        _connectionStatus.value = ConnectionStatus.DISCONNECTED
    }
}
