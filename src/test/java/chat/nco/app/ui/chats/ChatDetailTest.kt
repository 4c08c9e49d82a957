/*
 * Runs the chat detail screen against a peer on the loopback server. It covers text with its
 * delivered and read states, quoted replies, reactions, delete for everyone, forwarding, stickers,
 * gallery photos, in-chat search, the empty-message guard, and a nearby peer reached over loopback
 * sockets. Most tests open the chat with the inherited openChatWithRavi, act through the composer
 * helpers, and read what the peer receives with nextMessage, checking stored state in
 * DemoDataRepository and the screen in compose. setUp turns auto-translate off and tearDown turns
 * it on again, so incoming text shows as sent. The nearby test launches MainActivity itself and
 * plays the other phone with a UDP ping and a one-shot TCP listener.
 */
package chat.nco.app.ui.chats

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import chat.nco.app.MainActivity
import chat.nco.app.data.models.MessageType
import chat.nco.app.data.net.LocalNetworkTransport
import chat.nco.app.data.net.WireMessage
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness.Companion.await
import chat.nco.app.ui.chats.ChatsSupport.ack
import chat.nco.app.ui.chats.ChatsSupport.composer
import chat.nco.app.ui.chats.ChatsSupport.descriptionShown
import chat.nco.app.ui.chats.ChatsSupport.nextMessage
import chat.nco.app.ui.chats.ChatsSupport.send
import chat.nco.app.ui.chats.ChatsSupport.sendWire
import chat.nco.app.ui.chats.ChatsSupport.waitForDescription
import chat.nco.app.ui.chats.ChatsSupport.waitForText
import chat.nco.app.ui.start.StartSupport
import chat.nco.app.ui.status.StatusSupport
import com.google.gson.JsonParser
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A chat opened from the chat list, through MainActivity, with Ravi played over the live protocol. */
// A phone-sized screen: the nearby radar dialog shows a peer's Chat button in full. (Under
// Robolectric a dialog holding a text field never idles at a custom size, so ChatsMenuTest keeps
// the default one.)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatDetailTest : ChatWithRavi() {
    @Before
    fun setUp() {
        // Incoming text shows as sent (auto-translate is the translation tests' business).
        DemoDataRepository.updateLanguage(DemoDataRepository.myLanguage.value, false)
    }

    @After
    fun tearDown() {
        // Turns auto-translate back on for later tests in the same JVM.
        DemoDataRepository.updateLanguage(DemoDataRepository.myLanguage.value, true)
    }

    private fun messages() = DemoDataRepository.messages.value[convId].orEmpty()

    /** Ravi's text arrives in the open chat. */
    private fun raviSays(id: String, text: String) {
        // Waiting for the bubble lets callers act on it right away.
        peer.sendWire(convId, id, WireMessage(text = text))
        compose.waitForText(text)
    }

    @Test
    fun textReachesTheOtherUserItsDeliveryAndReadStateComeBackAndTheReplyShows() {
        openChatWithRavi()
        compose.send("namaste")
        val (id, wire) = peer.nextMessage()
        assertEquals("namaste", wire.text)
        // The Sent state is awaited only after the peer has received the message.
        compose.waitForDescription("Sent")

        // The acks name the id the peer received. Delivered and then read are each awaited as
        // their own status description.
        peer.ack(id, "delivered")
        compose.waitForDescription("Delivered")
        peer.ack(id, "read")
        compose.waitForDescription("Read")

        // Ravi's reply is read on the open chat, and Ravi is told so.
        raviSays("reply-1", "shukriya, kal milte hain")
        // With the chat open, the app answers the reply with two status updates in order:
        // delivered, then read.
        val states = List(2) { peer.next("message_status_update")["data"].asJsonObject["status"].asString }
        assertEquals(listOf("delivered", "read"), states)
    }

    @Test
    fun aQuotedReplyAndAReactionShowOnTheirMessages() {
        openChatWithRavi()
        raviSays("r-1", "chai piyoge?")

        compose.onNodeWithText("chai piyoge?").performClick()
        compose.onNodeWithText("Reply").performClick()
        // Reply mode is confirmed before sending, so the message goes out as a quote.
        compose.waitForText("Replying to", substring = true)
        compose.send("haan, 5 baje")
        // The stored reply must point at the quoted message's id, r-1.
        await("reply stored") { messages().any { it.text == "haan, 5 baje" && it.replyTo?.messageId == "r-1" } }
        // The quote shows above the reply: the quoted text now stands twice on screen.
        compose.onAllNodesWithText("chai piyoge?").assertCountEquals(2)
        assertEquals("haan, 5 baje", peer.nextMessage().second.text)

        compose.onAllNodesWithText("chai piyoge?")[0].performClick()
        compose.onNodeWithText("❤️").performClick()
        compose.waitForText("❤️")
        // Exactly one reaction with this emoji is stored on the quoted message.
        assertEquals(mapOf("❤️" to 1), messages().first { it.id == "r-1" }.reactions)
    }

    @Test
    fun deleteForEveryoneRemovesTheMessageHereAndTellsTheOtherUser() {
        openChatWithRavi()
        compose.send("galat number")
        val (id, _) = peer.nextMessage()
        compose.waitForDescription("Sent")

        compose.onNodeWithText("galat number").performClick()
        compose.onNodeWithText("Delete for everyone").performClick()
        compose.waitForText("🚫 This message was deleted")
        compose.onAllNodesWithText("galat number").assertCountEquals(0)
        // The peer gets a delete signal naming the original message's id.
        val signal = peer.nextMessage().second
        assertEquals(WireMessage.KIND_DELETE_EVERYONE, signal.kind)
        assertEquals(id, signal.targetMessageId)
    }

    @Test
    fun aForwardedMessageReachesTheChatItIsForwardedTo() {
        // The nanoTime suffix makes a name clash with accounts from earlier tests in this JVM
        // unlikely, so the forward target can be picked by its title.
        val meera = h.signIn("Meera ${System.nanoTime() % 100_000}", "+91 99887 76655")
        val meeraPeer = h.Peer(meera.token)
        val meeraChat = StatusSupport.directChat(h, meera, myPhone)
        openChatWithRavi()
        raviSays("f-1", "Holi kal hai")

        compose.onNodeWithText("Holi kal hai").performClick()
        compose.onNodeWithText("Forward").performClick()
        // The first Forward click is the message action. The target chat is then picked by its
        // title, and the second Forward confirms.
        compose.onNodeWithText(DemoDataRepository.chats.value.first { it.id == meeraChat }.title).performClick()
        compose.onNodeWithText("Forward").performClick()
        assertEquals("Holi kal hai", meeraPeer.nextMessage().second.text)
        meeraPeer.close()
    }

    @Test
    fun aStickerAndAPhotoAreSentAndShown() {
        openChatWithRavi()
        compose.onNodeWithContentDescription("Emoji Picker").performClick()
        compose.onNodeWithText("🎴 Stickers").performClick()
        compose.onNodeWithText("Namaste").performClick()
        compose.waitForText("Namaste • Swagat hai")
        val sticker = peer.nextMessage().second
        assertEquals(WireMessage.KIND_STICKER, sticker.kind)
        assertEquals("🙏", sticker.stickerEmoji)

        // A photo picked from the gallery: the picker's answer is a file on the phone.
        val photo = File(StartSupport.app.cacheDir, "holi.png").apply {
            // A real 40 by 30 PNG is written to cache, so the file URI returned by the picker
            // points at a decodable image.
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onNodeWithContentDescription("Attachment Drawer").performClick()
        compose.onNodeWithText("Photo").performClick()
        // The app's picker request is answered on the activity shadow, as if the user had picked
        // the PNG's file URI.
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        await("photo stored") { messages().any { it.messageType == MessageType.IMAGE && it.mediaUrl != null } }
        // The bubble passes if it shows either a Photo description or the 📷 Photo text.
        compose.waitUntil(8_000) { compose.descriptionShown("Photo") || compose.onAllNodesWithText("📷 Photo").fetchSemanticsNodes().isNotEmpty() }
        val image = peer.nextMessage().second
        assertEquals(WireMessage.KIND_IMAGE, image.kind)
        // The image is sent as bytes in data.
        assertTrue(!image.data.isNullOrEmpty())
    }

    @Test
    fun inChatSearchFindsAMessageAndCountsTheMatches() {
        openChatWithRavi()
        raviSays("s-1", "train 7 baje hai")
        raviSays("s-2", "platform number 4")
        raviSays("s-3", "coach B2, seat 41")

        compose.onNodeWithContentDescription("Search in chat").performClick()
        // The search field is found by its placeholder; once text is typed, it is found by that
        // text instead.
        compose.onNode(hasSetTextAction() and hasText("Search messages...")).performTextInput("platform")
        // The counter reads match index over match count: one message holds "platform".
        compose.waitForText("1/1")
        compose.onNodeWithText("platform number 4").assertExists()
        // Appending makes the query "platform nahi", which no message holds, so the counter drops
        // to 0/0.
        compose.onNode(hasSetTextAction() and hasText("platform")).performTextInput(" nahi")
        compose.waitForText("0/0")
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        openChatWithRavi()
        val before = messages().size
        // The input is only spaces: no Send button may appear, the voice note button stays, and
        // nothing is stored.
        compose.composer().performTextInput("    ")
        compose.onAllNodesWithContentDescription("Send").assertCountEquals(0)
        compose.onNodeWithContentDescription("Record Voice Note").assertExists()
        assertEquals(before, messages().size)
    }

    @Test
    fun aNearbyPeerOnLoopbackGetsTheLocalMessage() {
        // The scenario is launched directly, because this test reaches its chat through the radar
        // instead of the chat list.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await("local transport") { LocalNetworkTransport.isServerRunning.value }
        // Meera's phone: a TCP listener that acknowledges one envelope, announced by a UDP beacon.
        val listener = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val received = AtomicReference<String>()
        // The listener reads one line as the envelope and answers with an ACK carrying its id,
        // which lets the bubble reach Sent nearby.
        thread {
            listener.accept().use { socket ->
                val line = socket.getInputStream().bufferedReader().readLine()
                received.set(line)
                val id = JsonParser.parseString(line).asJsonObject["id"].asString
                socket.getOutputStream().write("{\"type\":\"ACK\",\"id\":\"$id\"}\n".toByteArray())
            }
        }
        // The ping announces the listener's port in tcpPort, so the app knows where to connect.
        val ping = """{"cmd":"PING","uid":"peer-meera","name":"Meera","phone":"+919000000001","tcpPort":${listener.localPort}}""".toByteArray()
        DatagramSocket().use { ds ->
            await("Meera listed") {
                // The ping is resent on every poll until the transport lists the peer, because a
                // single datagram may go unnoticed.
                ds.send(DatagramPacket(ping, ping.size, InetAddress.getLoopbackAddress(), 8989))
                LocalNetworkTransport.findPeerByUserId("peer-meera") != null
            }
        }

        compose.onNodeWithContentDescription("Nearby Radar").performClick()
        compose.waitForText("Meera")
        compose.onNodeWithText("Chat").performClick()
        // This label confirms the chat is using the local route rather than the server.
        compose.waitForText("🟢 Local Wi-Fi (No Internet Needed)")
        compose.send("main neeche hoon")
        await("Meera got it") { received.get() != null }
        // The line the listener read must contain the typed text.
        assertTrue(received.get().contains("main neeche hoon"))
        compose.waitForDescription("Sent nearby")
        listener.close()
    }
}
