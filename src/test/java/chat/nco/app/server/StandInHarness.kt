package chat.nco.app.server

import android.app.QueuedWork
import android.os.Looper
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.stubs.server.StandInServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The stand-in server on loopback, plus a second user played with raw OkHttp (the client is a singleton). */
class StandInHarness : Closeable {
    val server = StandInServer().apply { start() }
    private val http = OkHttpClient()

    data class Account(val userId: String, val token: String, val deviceId: String, val phone: String)

    fun call(method: String, path: String, token: String?, body: String? = null): Pair<Int, JsonObject> {
        val request = Request.Builder().url(server.url + path)
            .method(method, body?.toRequestBody("application/json; charset=utf-8".toMediaType()))
        token?.let { request.header("Authorization", "Bearer $it") }
        http.newCall(request.build()).execute().use { r ->
            return r.code to JsonParser.parseString(r.body!!.string()).asJsonObject
        }
    }

    /** Signs a user in the way the app does (OTP request, then verify with the returned code). */
    fun signIn(name: String, phone: String): Account {
        val code = call("POST", "/api/auth/otp/request", null, """{"phone_number":"$phone"}""").second["dev_code"].asString
        val o = call("POST", "/api/auth/otp/verify", null, """{"phone_number":"$phone","otp":"$code","username":"$name"}""").second
        return Account(o["user_id"].asString, o["access_token"].asString, o["device_id"].asString, phone)
    }

    /** Points the app's client at this server as the signed-in [account] and waits for its socket. */
    fun connectClient(account: Account) {
        // A socket the app opened at start (saved session, other server) must not hold CONNECTING.
        GapporaLiveClient.disconnect()
        GapporaLiveClient.configure(server.url, account.token, account.userId, account.deviceId)
        GapporaLiveClient.connectWebSocket()
        await("client socket authenticated") { GapporaLiveClient.connectionStatus.value.name == "AUTHENTICATED" }
    }

    /** A raw socket speaking the live protocol for the second user. */
    inner class Peer(token: String) : WebSocketListener() {
        private val frames = LinkedBlockingQueue<JsonObject>()
        private val socket: WebSocket = http.newWebSocket(Request.Builder().url(server.url.replace("http", "ws")).build(), this)

        init {
            send("auth", JsonObject().apply { addProperty("access_token", token) })
            check(next("event_result")["ok"].asBoolean) { "peer auth refused" }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            frames.add(JsonParser.parseString(text).asJsonObject)
        }

        fun send(type: String, data: JsonObject) = socket.send(JsonObject().apply {
            addProperty("type", type)
            addProperty("request_id", UUID.randomUUID().toString())
            add("data", data)
        }.toString())

        /** The next frame of [type], skipping others; fails after a few seconds. */
        fun next(type: String): JsonObject {
            val end = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < end) {
                val f = frames.poll(50, TimeUnit.MILLISECONDS) ?: continue
                if (f["type"].asString == type) return f
            }
            fail("peer got no $type frame")
            throw IllegalStateException()
        }

        fun close() = socket.close(1000, null)
    }

    override fun close() {
        GapporaLiveClient.disconnect()
        server.shutdown()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric's reset after the test drops SharedPreferences writes still queued, and a save
        // waiting on one would wait forever: the repository's last save reaches disk first.
        DemoDataRepository.flushPendingPersist()
        Thread.sleep(100)
        QueuedWork.waitToFinish()
    }

    companion object {
        /** Waits for [done], running what the client posted to the main looper meanwhile. */
        fun await(what: String, done: () -> Boolean) {
            val end = System.currentTimeMillis() + 8000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(20)
            }
            fail("timed out waiting for: $what")
        }
    }
}
