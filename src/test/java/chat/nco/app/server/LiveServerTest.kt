/*
 * Runs the client's server-dependent jobs against a StandInHarness on loopback: sign-in, messaging
 * and delivery states, groups, statuses, media and refused calls. A new harness is built before
 * each test and closed after it, and the app's server URL is pointed at it. Many steps finish on
 * other threads, so each test waits on a labelled condition before it asserts.
 */
package chat.nco.app.server

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.net.ConnectionStatus
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.WireMessage
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.repository.MediaHelper
import chat.nco.app.data.security.SecureStorageManager
import chat.nco.app.server.StandInHarness.Companion.await
import com.google.gson.JsonObject
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The client's jobs that need the live server, run against the stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class LiveServerTest {
    private lateinit var h: StandInHarness

    @Before
    fun setUp() {
        h = StandInHarness()
        // The app is pointed at the stand-in through its own server URL setting.
        DemoDataRepository.setServerBaseUrl(h.server.url)
    }

    @After
    fun tearDown() = h.close()

    /**
     * Waits until the callback has fired and returns the id as given, which may be empty.
     */
    private fun directChat(withPhone: String): String {
        var convId: String? = null
        GapporaLiveClient.createOrResolveDirectChat("Bilal", withPhone) { id, _, _ -> convId = id }
        await("direct chat") { convId != null }
        return convId!!
    }

    @Test
    fun otpSignInAndRegistrationStoreTheSessionAndOpenTheLiveSocket() {
        val phone = "+91 98765 43210"
        var code: String? = null
        // The request callback hands back a code in its second argument, and the test then submits
        // that code.
        DemoDataRepository.requestOtp(phone, { _, devCode -> code = devCode }, { throw AssertionError(it) })
        await("OTP requested") { code != null }
        var verified = false
        DemoDataRepository.verifyOtp(phone, code!!, { verified = true }, { throw AssertionError(it) })
        await("OTP verified") { verified }

        assertTrue(DemoDataRepository.isPhoneVerified.value)
        // The stored token is one the server accepts, and the live socket authenticates with it.
        assertEquals(200, h.call("GET", "/api/conversations", GapporaLiveClient.accessToken).first)
        await("socket authenticated") { GapporaLiveClient.connectionStatus.value == ConnectionStatus.AUTHENTICATED }
        val prefs = SecureStorageManager.getEncryptedPreferences(ApplicationProvider.getApplicationContext())
        // The stored copy is waited for rather than read once.
        await("session persisted") { prefs.getString("gappora_access_token", "") == GapporaLiveClient.accessToken }

        // Onboarding ends by registering the device: the same account gets a fresh token.
        val userId = GapporaLiveClient.currentUserId
        // Kept to show that registration replaced the token while the user id stayed the same.
        val signInToken = GapporaLiveClient.accessToken
        DemoDataRepository.completeOnboarding("Asha", phone, "hi")
        await("registered") { GapporaLiveClient.accessToken != signInToken }
        assertEquals(userId, GapporaLiveClient.currentUserId)
        assertEquals(200, h.call("GET", "/api/conversations", GapporaLiveClient.accessToken).first)
        await("registered token persisted") { prefs.getString("gappora_access_token", "") == GapporaLiveClient.accessToken }
    }

    @Test
    fun messageReachesTheOtherUserAndComesBackDelivered() {
        h.connectClient(h.signIn("Asha", "+91 98765 43210"))
        val bilal = h.signIn("Bilal", "+91 91234 56789")
        val peer = h.Peer(bilal.token)
        val convId = directChat(bilal.phone)

        DemoDataRepository.sendMessage(convId, "namaste")
        val deliver = peer.next("deliver_message")["data"].asJsonObject
        // The payload travels Base64-encoded; once decoded, it is a WireMessage envelope whose
        // text is the original message.
        val text = String(Base64.getDecoder().decode(deliver["encrypted_payload"].asString))
        assertEquals("namaste", WireMessage.decode(text).text)
        val msgId = deliver["message_id"].asString
        // Looks up the sent message by the id the server assigned, re-reading the repository on
        // each call.
        fun mine() = DemoDataRepository.messages.value[convId].orEmpty().first { it.id == msgId }
        // The state moves on to DELIVERED only after the recipient's ack below.
        await("server accepted") { mine().deliveryState == DeliveryState.SERVER_ACCEPTED }

        peer.send("ack_delivery", JsonObject().apply { addProperty("message_id", msgId); addProperty("status", "delivered") })
        await("delivered") { mine().deliveryState == DeliveryState.DELIVERED }

        // The reply comes in over the socket and the client acknowledges its delivery.
        peer.send("send_message", JsonObject().apply {
            addProperty("idempotency_key", "reply-1")
            addProperty("conversation_id", convId)
            // The reply is built the way the client sends one: a WireMessage envelope, with its
            // bytes Base64-encoded.
            addProperty("encrypted_payload", Base64.getEncoder().encodeToString(WireMessage(text = "shukriya").encode().toByteArray()))
        })
        await("reply stored") { DemoDataRepository.messages.value[convId].orEmpty().any { !it.isFromMe && it.text == "shukriya" } }
        // The client acknowledges the reply, and the acknowledgement reaches the sender as a
        // delivered status update.
        assertEquals("delivered", peer.next("message_status_update")["data"].asJsonObject["status"].asString)
    }

    @Test
    fun groupIsCreatedWithItsMembersAndTheyAreTold() {
        h.connectClient(h.signIn("Asha", "+91 98765 43210"))
        val bilal = h.signIn("Bilal", "+91 91234 56789")
        val peer = h.Peer(bilal.token)

        var groupId: String? = null
        // A null id is mapped to "failed", so the wait ends and the id comparison below fails
        // instead of timing out.
        DemoDataRepository.createGroup("Cricket", listOf(bilal.userId)) { groupId = it ?: "failed" }
        await("group created") { groupId != null }
        val event = peer.next("group_created")["data"].asJsonObject
        assertEquals(groupId, event["id"].asString)
        // The added member receives the creation event with the member role.
        assertEquals("member", event["role"].asString)

        var members: List<String>? = null
        DemoDataRepository.fetchGroupDetails(groupId!!) { d -> members = d?.members?.map { "${it.userId}:${it.role}" } }
        await("group details") { members != null }
        // Members come back with the creator first, as admin, then the invited user as member.
        assertEquals(listOf("${GapporaLiveClient.currentUserId}:admin", "${bilal.userId}:member"), members)
    }

    @Test
    fun statusesPostedAndDeletedReachTheirAudience() {
        h.connectClient(h.signIn("Asha", "+91 98765 43210"))
        val bilal = h.signIn("Bilal", "+91 91234 56789")
        val peer = h.Peer(bilal.token)
        // A direct chat exists between the two before any status is posted.
        directChat(bilal.phone)

        DemoDataRepository.addStatusStory("Good morning", "#123456")
        assertEquals("Good morning", peer.next("status_posted")["data"].asJsonObject["caption"].asString)

        // A status Bilal posts straight to the server must show up in the client's list, and
        // deleting it must remove it there.
        val posted = h.call("POST", "/api/statuses", bilal.token, """{"content_type":"text","caption":"Match day","background_color":"#000000"}""")
        val statusId = posted.second["status"].asJsonObject["id"].asString
        await("status shown") { DemoDataRepository.statuses.value.any { it.id == statusId && it.caption == "Match day" } }
        h.call("DELETE", "/api/statuses/$statusId", bilal.token)
        await("status retracted") { DemoDataRepository.statuses.value.none { it.id == statusId } }
    }

    @Test
    fun uploadedMediaDownloadsThroughMediaHelper() {
        h.connectClient(h.signIn("Asha", "+91 98765 43210"))
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The bytes vary with their position, so a download that reordered or dropped data would
        // not compare equal.
        val bytes = ByteArray(4096) { (it * 31).toByte() }
        val file = File(context.cacheDir, "photo.jpg").apply { writeBytes(bytes) }

        var url: String? = null
        GapporaLiveClient.uploadMediaFile(file, "image/jpeg", { u, _ -> url = u }, { throw AssertionError(it) })
        await("uploaded") { url != null }
        // The URL the upload returns is handed to MediaHelper as is.
        val downloaded = MediaHelper.downloadMediaFile(context, url!!, "copy.jpg")
        assertNotNull(downloaded)
        assertTrue(bytes.contentEquals(downloaded!!.readBytes()))
    }

    @Test
    fun rejectedTokenOnTheSocketSignsTheUserOut() {
        val asha = h.signIn("Asha", "+91 98765 43210")
        // The token is logged out before the client connects with it.
        h.call("POST", "/api/auth/logout", asha.token, "{}")
        GapporaLiveClient.configure(h.server.url, asha.token, asha.userId, asha.deviceId)
        GapporaLiveClient.connectWebSocket()
        // A refused socket token is expected to clear the session and leave the connection
        // DISCONNECTED.
        await("session cleared") { GapporaLiveClient.accessToken.isEmpty() }
        assertEquals(ConnectionStatus.DISCONNECTED, GapporaLiveClient.connectionStatus.value)
    }

    @Test
    fun wrongOtpFailsWithoutASession() {
        var code: String? = null
        DemoDataRepository.requestOtp("+91 98765 43210", { _, c -> code = c }, { throw AssertionError(it) })
        await("OTP requested") { code != null }
        var error: String? = null
        // The wrong code is the right one plus one, wrapped to six digits: 999999 becomes 000000,
        // and 041234 becomes 041235.
        val wrong = ((code!!.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        DemoDataRepository.verifyOtp("+91 98765 43210", wrong, { throw AssertionError("accepted a wrong code") }, { error = it })
        await("OTP refused") { error != null }
        // The failure message carries the 401 status.
        assertTrue(error!!, error!!.contains("401"))
        assertFalse(DemoDataRepository.isPhoneVerified.value)
    }

    @Test
    fun refusedCallsReachTheClientsErrorPaths() {
        val asha = h.signIn("Asha", "+91 98765 43210")
        val bilal = h.signIn("Bilal", "+91 91234 56789")
        h.connectClient(asha)

        // A send into a conversation the user is not in is refused, not acknowledged.
        var sent: Boolean? = null
        // A refusal shows as a false result in the callback.
        GapporaLiveClient.sendLiveMessage("no-such-conversation", "hi") { ok, _ -> sent = ok }
        await("send refused") { sent != null }
        assertFalse(sent!!)

        // Unknown number: the direct-chat call reports no conversation.
        assertEquals("", directChat("+1 555 000 0000"))

        // Only admins manage a group: the member's call fails with the server's reason.
        var groupId: String? = null
        // The group is created in the current session, before the client switches to Bilal.
        GapporaLiveClient.createGroup("Cricket", memberUserIds = listOf(bilal.userId)) { id, _ -> groupId = id }
        await("group created") { groupId != null }
        // From here on the client acts as Bilal, who is not an admin of the group.
        GapporaLiveClient.configure(h.server.url, bilal.token, bilal.userId, bilal.deviceId)
        var result: Pair<Boolean, String?>? = null
        GapporaLiveClient.addGroupMembers(groupId!!, listOf(asha.userId)) { ok, err -> result = ok to err }
        await("add refused") { result != null }
        assertFalse(result!!.first)
        // The server's error code reaches the callback's error text.
        assertTrue(result!!.second!!.contains("not_admin"))

        // A token the server does not know fails REST calls with 401.
        GapporaLiveClient.configure(h.server.url, "expired", bilal.userId, bilal.deviceId)
        var failure: String? = null
        GapporaLiveClient.fetchConversations({ }, { failure = it })
        await("conversations refused") { failure != null }
        assertTrue(failure!!, failure!!.contains("401"))
        // Drains queued main-thread callbacks before teardown.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
