package chat.nco.app.ui.chats

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import chat.nco.app.data.net.WireMessage
import chat.nco.app.server.StandInHarness
import com.google.gson.JsonObject
import java.util.Base64
import org.robolectric.Shadows.shadowOf

/** What the chats tests share: waiting for the screen, typing into the composer, the peer's frames. */
object ChatsSupport {
    /** Also runs what other threads (OkHttp's replies) hand to the main looper meanwhile. */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(8_000) {
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun ComposeTestRule.waitForDescription(description: String) =
        waitUntil(8_000) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the chat titled [title] from the chat list. */
    fun ComposeTestRule.openChat(title: String) {
        waitForText(title)
        onNodeWithText(title).performClick()
        waitUntil(8_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    fun ComposeTestRule.composer(): SemanticsNodeInteraction = onNode(hasSetTextAction())

    /** Types [text] into the composer and taps Send. */
    fun ComposeTestRule.send(text: String) {
        composer().performTextInput(text)
        onNodeWithContentDescription("Send").performClick()
    }

    fun ComposeTestRule.descriptionShown(description: String) =
        onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    /** The wire message inside the peer's next deliver_message frame, with the frame's message id. */
    fun StandInHarness.Peer.nextMessage(): Pair<String, WireMessage> {
        val data = next("deliver_message")["data"].asJsonObject
        val text = String(Base64.getDecoder().decode(data["encrypted_payload"].asString))
        return data["message_id"].asString to WireMessage.decode(text)
    }

    /** The peer sends [wire] into [convId], as the app of the other user does. */
    fun StandInHarness.Peer.sendWire(convId: String, id: String, wire: WireMessage) = send("send_message", JsonObject().apply {
        addProperty("idempotency_key", id)
        addProperty("conversation_id", convId)
        addProperty("encrypted_payload", Base64.getEncoder().encodeToString(wire.encode().toByteArray()))
    })

    fun StandInHarness.Peer.ack(messageId: String, status: String) = send("ack_delivery", JsonObject().apply {
        addProperty("message_id", messageId)
        addProperty("status", status)
    })
}
