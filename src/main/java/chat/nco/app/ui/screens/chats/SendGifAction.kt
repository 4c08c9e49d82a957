/*
 * Sends a chosen GIF item to the conversation as a GIF message through the demo repository,
 * carrying its title, preview emoji and background colour, then closes the emoji picker.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.MessageType
import chat.nco.app.data.models.QuotedMessage
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.components.DesiGifItem

internal class SendGifAction(
    private val conversationId: String,
    private val activeReplyTo: MutableState<QuotedMessage?>,
    private val showEmojiPicker: MutableState<Boolean>,
) : (DesiGifItem) -> Unit {
    override fun invoke(gif: DesiGifItem) {
        DemoDataRepository.sendMessage(
            conversationId = conversationId,
            text = gif.title,
            messageType = MessageType.GIF,
            stickerEmoji = gif.previewEmoji,
            stickerBgColor = gif.bgHex,
            replyTo = activeReplyTo.value
        )
        // The reply is cleared only after sending, so the message still carries the quoted
        // message.
        activeReplyTo.value = null
        showEmojiPicker.value = false
    }
}
