package chat.nco.app.data.repository

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import chat.nco.app.NcoApplication
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.LiveIncomingMessage
import chat.nco.app.data.net.WireMessage
import chat.nco.app.data.security.SecureStorageManager
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Exercises DemoDataRepository, a shared singleton, under Robolectric: sending, chat sorting and
 * filtering, chat locks, incoming live messages and edits, media downloads and session restore.
 * Tests write straight into _chats and use random conversation ids, so leftovers from other tests
 * do not collide. Each asynchronous result is waited for through the main looper before it is
 * asserted.
 */
@RunWith(RobolectricTestRunner::class)
class DemoDataRepositoryTest {
    // NcoApplication (from the manifest) has already run DemoDataRepository.initialize.
    private val app = ApplicationProvider.getApplicationContext<NcoApplication>()
    /**
     * A getter, so each use fetches the preferences anew rather than holding one instance from
     * construction.
     */
    private val prefs get() = SecureStorageManager.getEncryptedPreferences(app)

    /**
     * Builds a ChatSummary whose pinned flag follows pinnedAt: any value above zero marks the chat
     * pinned at that time.
     */
    private fun chat(id: String, title: String = id, ts: Long = 0L, pinnedAt: Long = 0L, unread: Int = 0,
                     group: Boolean = false, archived: Boolean = false, locked: Boolean = false, phone: String? = null) =
        ChatSummary(id = id, title = title, lastMessageTimestamp = ts, isPinned = pinnedAt > 0, pinTimestamp = pinnedAt,
            unreadCount = unread, isGroup = group, isArchived = archived, isLocked = locked, phoneNumber = phone)

    /** Runs the main looper until [done] holds (work arrives from IO threads and OkHttp). */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after five seconds; the final assert then fails the test instead of letting it
        // hang.
        val until = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    @Test
    fun sendingAMessageStoresItPendingAndPersistsIt() {
        // A random id keeps this conversation apart from chats that other tests left in the shared
        // repository.
        val convId = "conv-${UUID.randomUUID()}"
        DemoDataRepository._chats.value = listOf(chat(convId))
        DemoDataRepository.sendMessage(convId, "hello there")

        val sent = DemoDataRepository.messages.value[convId]!!.single()
        assertTrue(sent.isFromMe && sent.text == "hello there")
        // A message that has just been sent is expected in PENDING_OFFLINE, and the chat row's
        // lastMessage follows it.
        assertEquals(DeliveryState.PENDING_OFFLINE, sent.deliveryState)
        assertEquals("hello there", DemoDataRepository.chats.value.single().lastMessage)
        // Saving is asynchronous, so the stored JSON is polled for.
        waitFor { prefs.getString("saved_messages_json", "")!!.contains("hello there") }
    }

    @Test
    fun chatsSortPinnedFirstThenNewestAndFilterByTabSearchLockAndArchive() {
        // Expected order: pinned chats come first, newest pin first, so pinB at 20 comes before
        // pinA at 10 whatever their message times. The rest follow by newest message: new 5, grp
        // 3, num 2, old 1. arch is archived and secret is in the locked set, so both are left out
        // of the main list.
        val all = listOf(
            chat("old", ts = 1), chat("new", ts = 5, unread = 2), chat("pinA", ts = 0, pinnedAt = 10),
            chat("pinB", ts = 9, pinnedAt = 20), chat("grp", title = "Family", ts = 3, group = true),
            chat("arch", ts = 8, archived = true), chat("secret", ts = 7), chat("num", ts = 2, phone = "+91 98765 43210"),
        )
        // The locked set is passed in separately; secret is hidden by it even though its own
        // isLocked flag is false.
        fun ids(filter: String = "All", q: String = "", lockedOnly: Boolean = false, archived: Boolean = false) =
            DemoDataRepository.sortAndFilterChats(all, filter, q, setOf("secret"), lockedOnly, archived).map { it.id }

        assertEquals(listOf("pinB", "pinA", "new", "grp", "num", "old"), ids())
        // Unread keeps chats whose unread count is above zero; only new has one, with 2.
        assertEquals(listOf("new"), ids("Unread"))
        assertEquals(listOf("grp"), ids("Groups"))
        // A search ignores the tab and matches title or number.
        assertEquals(listOf("grp"), ids("Unread", q = "fam"))
        // 98765 appears as is in the phone field of num, so the search matches it there.
        assertEquals(listOf("num"), ids(q = "98765"))
        // With lockedOnly set, only chats in the locked set remain.
        assertEquals(listOf("secret"), ids(lockedOnly = true))
        // The archived view holds only archived chats.
        assertEquals(listOf("arch"), ids(archived = true))
    }

    @Test
    fun lockingAndUnlockingAChatKeepsTheSetAndTheChatFlagInStep() {
        // Locks are global state, so the test starts and ends by clearing them.
        DemoDataRepository.clearAllLockedChats()
        DemoDataRepository._chats.value = listOf(chat("a"), chat("b"))

        // Toggling updates both lockedChatIds and the isLocked flag of the matching chat row.
        DemoDataRepository.toggleLockChat("a")
        assertTrue(DemoDataRepository.isChatLocked("a"))
        assertTrue(DemoDataRepository.chats.value.first { it.id == "a" }.isLocked)

        // A mixed selection flips each chat on its own.
        DemoDataRepository.toggleLockChats(setOf("a", "b"))
        assertFalse(DemoDataRepository.isChatLocked("a"))
        assertEquals(setOf("b"), DemoDataRepository.lockedChatIds.value)
        // a was locked and b was not, so one call unlocks a and locks b; the rows keep their order
        // a, b.
        assertEquals(listOf(false, true), DemoDataRepository.chats.value.map { it.isLocked })

        DemoDataRepository.clearAllLockedChats()
        assertTrue(DemoDataRepository.lockedChatIds.value.isEmpty() && DemoDataRepository.chats.value.none { it.isLocked })
    }

    @Test
    fun anIncomingLiveMessageIsAppliedAndOnlyItsAuthorMayEditIt() {
        val convId = UUID.randomUUID().toString()
        // The hook must already be installed by startup; the !! fails the test if it is not.
        val hook = GapporaLiveClient.onMessageReceived!!
        hook(LiveIncomingMessage("m1", convId, "peer-1", "Ravi", "namaste", "text", "2024-05-01T10:00:00Z"))
        waitFor { DemoDataRepository.messages.value[convId]?.isNotEmpty() == true }

        val received = DemoDataRepository.messages.value[convId]!!.single()
        assertEquals("namaste", received.text)
        assertFalse(received.isFromMe)
        val row = DemoDataRepository.chats.value.first { it.id == convId }
        assertEquals("Ravi", row.title)
        // A new conversation gets a row titled with the sender's name and one unread message.
        assertEquals(1, row.unreadCount)

        val edit = { from: String, text: String ->
            WireMessage(kind = WireMessage.KIND_EDIT, text = text, targetMessageId = "m1").encode()
                .let { LiveIncomingMessage("e-$from-$text", convId, from, "x", it, "text", "") }
        }
        // The forged edit arrives first; only the author's edit may change the text.
        hook(edit("someone-else", "forged"))
        hook(edit("peer-1", "namaste ji"))
        waitFor { DemoDataRepository.messages.value[convId]!!.single().isEdited }
        assertEquals("namaste ji", DemoDataRepository.messages.value[convId]!!.single().text)
        // Runs any remaining main-thread work before the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mediaIsFetchedWithTheSessionTokenOnlyFromTheOwnServerAndACutDownloadLeavesNoFile() {
        // own answers once. other serves two full bodies, then two that drop the connection in the
        // middle of the body.
        val own = MockWebServer().apply { enqueue(MockResponse().setBody("own")); start() }
        val other = MockWebServer().apply {
            repeat(2) { enqueue(MockResponse().setBody("photo")) }
            // DISCONNECT_DURING_RESPONSE_BODY cuts the 64 KiB body part-way.
            repeat(2) { enqueue(MockResponse().setBody("x".repeat(64 * 1024)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)) }
            start()
        }
        try {
            // The session token is configured for the own server's base URL only.
            GapporaLiveClient.configure(own.url("/").toString(), "tok-1", "user-7", "dev-9")
            assertTrue(MediaHelper.downloadMediaFile(app, "/api/media/m1", "own.bin") != null)
            // A path under the configured server carries the bearer token.
            assertEquals("Bearer tok-1", own.takeRequest().getHeader("Authorization"))

            // A link to another host, in a received message: the photo and its thumbnail.
            MediaHelper.downloadMediaFile(app, other.url("/p.jpg").toString(), "p.jpg")
            MediaHelper.loadThumbnail(app, other.url("/t.jpg").toString())
            // Both requests to the other server, on another port, went out without an
            // Authorization header.
            repeat(2) { assertEquals(null, other.takeRequest().getHeader("Authorization")) }

            // A snapshot of the media folder, taken to show that cut downloads leave nothing
            // behind.
            val before = MediaHelper.mediaDir(app).list()!!.toSet()
            // The cut photo download returns null.
            assertEquals(null, MediaHelper.downloadMediaFile(app, other.url("/cut.jpg").toString(), "cut.jpg"))
            MediaHelper.loadThumbnail(app, other.url("/cut-thumb.jpg").toString())
            assertEquals(before, MediaHelper.mediaDir(app).list()!!.toSet())
        } finally {
            // Clearing the token keeps it from reaching later tests.
            GapporaLiveClient.configure(own.url("/").toString(), "", "", "")
            own.shutdown()
            other.shutdown()
        }
    }

    @Test
    fun theSignedInSessionIsRestoredAfterARestart() {
        val server = MockWebServer()
        // Only the OTP verify path answers, with a device id, a user id and a token; every other
        // request gets 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/api/auth/otp/verify") MockResponse().setBody(
                    """{"device_id":"dev-9","user_id":"user-7","access_token":"tok-1"}""")
                else MockResponse().setResponseCode(404)
        }
        server.start()
        try {
            val url = server.url("/").toString().trimEnd('/')
            DemoDataRepository.setServerBaseUrl(url)
            var verified = false
            DemoDataRepository.verifyOtp("+91 98765 43210", "123456", { verified = true }, { throw AssertionError(it) })
            waitFor { verified }
            DemoDataRepository.completeOnboarding("Asha", "+91 98765 43210", "hi")
            // The onboarding flags are written asynchronously, so they are polled for.
            waitFor { prefs.getBoolean("is_onboarded", false) && prefs.getBoolean("is_phone_verified", false) }

            // A restart loses the process: the client forgets its session, and startup restores it.
            GapporaLiveClient.configure(url, "", "", "")
            DemoDataRepository.initialize(app)

            assertEquals("tok-1", GapporaLiveClient.accessToken)
            assertEquals("user-7", GapporaLiveClient.currentUserId)
            assertEquals("dev-9", GapporaLiveClient.currentDeviceId)
            assertTrue(DemoDataRepository.isOnboarded.value && DemoDataRepository.isPhoneVerified.value)
            // The phone number given at onboarding is restored exactly as entered, spaces
            // included.
            assertEquals("+91 98765 43210", DemoDataRepository.myPhoneNumber.value)

            // Signing out (session expired or revoked) clears it again, on disk too.
            DemoDataRepository.handleSessionExpired()
            assertFalse(DemoDataRepository.isOnboarded.value)
            assertEquals("", prefs.getString("gappora_access_token", ""))
        } finally {
            // Signing out again, even after a failure, keeps this session out of later tests.
            DemoDataRepository.handleSessionExpired()
            server.shutdown()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
