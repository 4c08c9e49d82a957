/*
 * Drives the app's call flows end to end against the loopback server started by StandInHarness,
 * with the second user played over raw protocol frames (call_offer, call_answer, call_hangup,
 * call_ice_candidate). Each test starts from the state setUp builds: the app user signed in, old
 * chats and call records deleted, a direct chat with the peer resolved and listed with its peer
 * id, and MainActivity launched. The app's side is checked through CallManager.state, the compose
 * tree, notifications and toasts. The peer's side is checked by pulling frames in order with
 * Peer.next, which drops frames of other types. Call events reach the app on OkHttp's thread and
 * are handled on the main looper, so waits idle that looper before they check anything.
 */
package chat.nco.app.ui.calls

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import chat.nco.app.MainActivity
import chat.nco.app.data.net.CallManager
import chat.nco.app.data.net.CallPhase
import chat.nco.app.data.net.ConnectionStatus
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.WireMessage
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness
import chat.nco.app.server.StandInHarness.Companion.await
import chat.nco.app.ui.chats.ChatsSupport.sendWire
import chat.nco.app.ui.start.StartSupport
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/**
 * Calls between the app (Asha) and Bilal, whom the test plays over the server's own
 * protocol. The microphone is Robolectric's AudioRecord fed at real-time pace.
 */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * An empty rule launches no activity itself; the compose calls below act on the MainActivity
     * that ActivityScenario launches at the end of setUp.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var h: StandInHarness
    private lateinit var bilal: StandInHarness.Account
    private lateinit var peer: StandInHarness.Peer
    private lateinit var chatId: String
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * This is read on every access, because the app's user id exists only after setUp signs in;
     * every frame the peer sends puts it in recipient_id.
     */
    private val asha get() = GapporaLiveClient.currentUserId

    @Before
    fun setUp() {
        // A microphone gives 50 ms of sound every 50 ms, not as fast as it is read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Robolectric's AudioRecord asks this source for each read the app's microphone loop
            // makes.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // This sleeps one millisecond per 96 bytes requested, so a 4800-byte read takes 50
                // ms; it then reports the full size, so reads are never short but arrive at a
                // steady pace.
                Thread.sleep(sizeInBytes / 96L)
                return sizeInBytes
            }
        })
        StartSupport.grantAllPermissions()
        h = StandInHarness()
        StartSupport.signIn(h, "Asha", "+91 98765 43210")
        // The app's own socket must be authenticated before the peer starts sending frames
        // addressed to this user.
        await("socket") { GapporaLiveClient.connectionStatus.value == ConnectionStatus.AUTHENTICATED }
        // Known state: no chats or call records left from earlier tests in this JVM.
        DemoDataRepository.deleteChats(DemoDataRepository.chats.value.map { it.id }.toSet())
        DemoDataRepository.clearCallRecords()
        // The second account signs in over raw HTTP. Peer's init blocks until its socket auth is
        // accepted, so frames can be sent right after it returns.
        bilal = h.signIn("Bilal", "+91 91234 56789")
        peer = h.Peer(bilal.token)
        var id: String? = null
        // await polls the captured id until the callback has run; await also idles the main looper
        // while it waits.
        GapporaLiveClient.createOrResolveDirectChat("Bilal", bilal.phone) { convId, _, _ -> id = convId }
        await("direct chat") { id != null }
        DemoDataRepository.fetchServerConversations()
        // The list is refetched and awaited until this chat carries the peer's user id. A chat
        // with no peer is refused for calling, as the calls-tab test shows.
        await("chat with its peer") { DemoDataRepository.chats.value.any { it.id == id && it.peerUserId == bilal.userId } }
        chatId = id!!
        // The activity is launched last, so its first screen already lists the prepared chat.
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        // Any call a test left ringing or active is ended first, before the activity, the peer
        // socket and the server are closed in that order.
        CallManager.hangup()
        if (::scenario.isInitialized) scenario.close()
        peer.close()
        h.close()
        // The slow source is cleared so it does not stay on AudioRecord for later tests in the
        // same JVM.
        ShadowAudioRecord.clearSource()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This matches substrings, so a name is also found inside longer labels such as list rows.
     */
    private fun ComposeTestRule.waitFor(text: String) =
        waitUntil(8_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for work that other threads hand to the main looper (the call events arrive on OkHttp's thread). */
    private fun ComposeTestRule.waitOnMain(condition: () -> Boolean) =
        waitUntil(8_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Buttons here are icons, so they are found by content description rather than text.
     */
    private fun ComposeTestRule.waitForButton(label: String) =
        waitUntil(8_000) { onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }

    /**
     * This builds a frame addressed to the app user and sends it as the peer in one step. For
     * example, data("call_answer", "sdp" to "accepted") sends type call_answer with recipient_id
     * set to the app user and sdp set to accepted.
     */
    private fun data(type: String, vararg pairs: Pair<String, String>) = JsonObject().apply {
        addProperty("recipient_id", asha)
        pairs.forEach { (k, v) -> addProperty(k, v) }
    }.also { peer.send(type, it) }

    /**
     * Subtitles travel as ICE candidates: k "t" marks text, and d holds the subtitle JSON in
     * Base64. nextSubtitleText reads the same shape back.
     */
    private fun subtitleFrame(text: String) = JsonObject().apply {
        addProperty("recipient_id", asha)
        add("candidate", JsonObject().apply {
            addProperty("k", "t")
            val json = """{"id":"s1","speaker":"Bilal","text":"$text","lang":"en"}"""
            addProperty("d", Base64.getEncoder().encodeToString(json.toByteArray()))
        })
    }

    /** The next subtitle frame Bilal receives (audio frames in between are skipped). */
    private fun nextSubtitleText(): String {
        // Candidate frames whose k is not "t", such as audio with k "a", are dropped. Each next
        // call fails the test after five seconds, so the loop cannot spin forever.
        while (true) {
            val cand = peer.next("call_ice_candidate")["data"].asJsonObject["candidate"].asJsonObject
            if (cand["k"].asString == "t") {
                val json = String(Base64.getDecoder().decode(cand["d"].asString))
                return JsonParser.parseString(json).asJsonObject["text"].asString
            }
        }
    }

    @Test
    fun outgoingCallRingsTheCalleeAnswerMakesItActiveAndHangUpEndsItWithARecord() {
        compose.waitFor("Bilal")
        compose.onAllNodesWithText("Bilal")[0].performClick()
        compose.waitForButton("Voice call")
        compose.onNodeWithContentDescription("Voice call").performClick()
        // The phase change is handled on the main looper, so waitOnMain idles that looper while it
        // polls.
        compose.waitOnMain { CallManager.state.value.phase == CallPhase.OUTGOING }

        // next skips any other frame types that reach the peer before the offer.
        val offer = peer.next("call_offer")["data"].asJsonObject
        assertEquals(asha, offer["caller_id"].asString)
        assertEquals("voice", offer["call_type"].asString)
        compose.waitFor("Calling…")

        // "accepted" is the sdp value the app itself sends when it accepts a call, as the incoming
        // test asserts.
        data("call_answer", "sdp" to "accepted")
        // The Mute button is awaited before the phase is asserted, which gives the answer time to
        // be handled on the main looper.
        compose.waitForButton("Mute")
        assertEquals(CallPhase.ACTIVE, CallManager.state.value.phase)
        // The microphone's sound goes to Bilal while the call is active.
        val audio = peer.next("call_ice_candidate")["data"].asJsonObject["candidate"].asJsonObject
        // While the call is active, the first candidate the peer gets is microphone audio, marked
        // k "a".
        assertEquals("a", audio["k"].asString)

        compose.onNodeWithContentDescription("End").performClick()
        assertEquals("ended", peer.next("call_hangup")["data"].asJsonObject["reason"].asString)
        assertEquals(CallPhase.IDLE, CallManager.state.value.phase)
        val record = DemoDataRepository.callRecords.value.first()
        assertEquals("Bilal", record.contactName)
        assertFalse(record.isIncoming || record.isMissed)
        // The duration must read minutes then two-digit seconds, for example 0:03; the text is
        // also passed as the failure message.
        assertTrue(record.durationText, record.durationText.matches(Regex("\\d+:\\d\\d")))
    }

    @Test
    fun incomingCallRingsWithANotificationAndAcceptMakesBothActive() {
        compose.waitFor("Bilal")
        // An empty sdp is enough for the app to ring.
        data("call_offer", "call_type" to "voice", "sdp" to "")
        compose.waitFor("Incoming voice call")
        val nm = StartSupport.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails if the ring posted no notification or more than one.
        val ring = shadowOf(nm).allNotifications.single()
        // Tapping the ring notification must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(ring.contentIntent).savedIntent.component!!.className)

        compose.onNodeWithContentDescription("Accept").performClick()
        assertEquals("accepted", peer.next("call_answer")["data"].asJsonObject["sdp"].asString)
        // The phase is read with no wait once the peer has the answer, so it must already be
        // ACTIVE.
        assertEquals(CallPhase.ACTIVE, CallManager.state.value.phase)

        // Bilal hangs up: the app's call ends and is recorded as an answered incoming call.
        data("call_hangup", "reason" to "ended")
        compose.waitUntil(8_000) { CallManager.state.value.phase == CallPhase.IDLE }
        val record = DemoDataRepository.callRecords.value.first()
        assertTrue(record.isIncoming && !record.isMissed)
    }

    @Test
    fun declineEndsTheCallersCall() {
        compose.waitFor("Bilal")
        data("call_offer", "call_type" to "video", "sdp" to "")
        compose.waitForButton("Decline")
        compose.onNodeWithContentDescription("Decline").performClick()
        // Declining an incoming call sends a hangup with reason "declined", and the call is
        // recorded as missed.
        assertEquals("declined", peer.next("call_hangup")["data"].asJsonObject["reason"].asString)
        assertEquals(CallPhase.IDLE, CallManager.state.value.phase)
        assertTrue(DemoDataRepository.callRecords.value.first().isMissed)

        // And the other way round: Bilal declines the app's call.
        assertEquals(null, CallManager.startOutgoingForChat(chatId, false))
        // The offer is consumed so that the peer's hangup below answers this call.
        peer.next("call_offer")
        data("call_hangup", "reason" to "declined")
        compose.waitUntil(8_000) { CallManager.state.value.phase == CallPhase.IDLE }
        // The toast is posted from socket handling on the main looper, hence waitOnMain.
        compose.waitOnMain { ShadowToast.getTextOfLatestToast() == "Call decline ho gayi · Bilal" }
    }

    @Test
    fun aCallFromTheContactProfileRingsThatContactWhenTwoShareTheName() {
        // This second account has the same display name but a different phone number.
        val other = h.signIn("Bilal", "+91 90000 22222")
        val otherPeer = h.Peer(other.token)
        var id: String? = null
        GapporaLiveClient.createOrResolveDirectChat("Bilal", other.phone) { convId, _, _ -> id = convId }
        await("second chat") { id != null }
        DemoDataRepository.fetchServerConversations()
        await("second chat with its peer") { DemoDataRepository.chats.value.any { it.id == id && it.peerUserId == other.userId } }
        // The name alone finds the first "Bilal" of the list: the call goes from the other one's profile.
        val firstByName = DemoDataRepository.chats.value.first { it.title == "Bilal" }.peerUserId
        // The target is whichever same-named user a lookup by name would not find first. If the
        // call reaches that user, the profile dialled by peer id rather than by title.
        val (target, targetPeer, targetChat) = if (firstByName == bilal.userId) Triple(other, otherPeer, id!!) else Triple(bilal, peer, chatId)
        // The message comes from the target, so its bubble sits in the target's chat.
        targetPeer.sendWire(targetChat, "p-1", WireMessage(text = "call me back"))
        compose.waitFor("call me back")
        // The path runs from the bubble to the Options menu, then to the contact profile and its
        // Voice Call entry.
        compose.onAllNodesWithText("call me back", substring = true)[0].performClick()
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("View Contact").performClick()
        compose.onNodeWithText("Voice Call").performClick()
        compose.waitOnMain { CallManager.state.value.phase == CallPhase.OUTGOING }
        assertEquals(target.userId, CallManager.state.value.peerId)
        // Only the extra peer is closed here; the shared peer is closed in tearDown.
        otherPeer.close()
    }

    @Test
    fun liveSubtitlesAndQuickTextReachTheOtherEnd() {
        compose.waitFor("Bilal")
        data("call_offer", "call_type" to "voice", "sdp" to "")
        compose.waitForButton("Accept")
        compose.onNodeWithContentDescription("Accept").performClick()
        peer.next("call_answer")

        // The peer sends a subtitle the same way the app sends its own, on the candidate channel.
        peer.send("call_ice_candidate", subtitleFrame("Can you hear me"))
        compose.waitOnMain { CallManager.state.value.subtitles.any { it.originalText == "Can you hear me" } }
        // The screen shows translatedText, so the expected string is read from state rather than
        // fixed.
        compose.waitFor(CallManager.state.value.subtitles.last().translatedText)

        compose.onNodeWithContentDescription("Quick text").performClick()
        compose.onNodeWithText("Type → TTS / chat…").performTextInput("Hello Bilal")
        compose.onNodeWithContentDescription("Send").performClick()
        // Quick text goes out as a k "t" subtitle candidate, and audio candidates before it are
        // skipped.
        assertEquals("Hello Bilal", nextSubtitleText())
    }

    @Test
    fun callsTabCallsBackRefusesAChatWithoutAPeerAndClearsItsHistory() {
        compose.waitFor("Bilal")
        // The calls tab calls back by name; no chat carries this one.
        DemoDataRepository.addCallRecord("Chaman", isVideo = false, isIncoming = true, isMissed = true, durationText = "Missed")
        // isSelectable limits the match to the tab, not other text that says Calls.
        compose.onNode(hasText("Calls") and isSelectable()).performClick()
        compose.waitForButton("Voice call Chaman")
        compose.onNodeWithContentDescription("Voice call Chaman").performClick()
        // Calling back a name with no peer id only shows this toast; the phase below must stay
        // IDLE.
        compose.waitUntil(8_000) {
            ShadowToast.getTextOfLatestToast() == "Is contact ka call ID abhi nahi mila. Thodi der baad dobara try karein"
        }
        assertEquals(CallPhase.IDLE, CallManager.state.value.phase)

        compose.onNodeWithContentDescription("Clear call history").performClick()
        compose.waitFor("No calls yet")
        // Clearing must empty the repository, not just the screen.
        assertTrue(DemoDataRepository.callRecords.value.isEmpty())
    }
}
