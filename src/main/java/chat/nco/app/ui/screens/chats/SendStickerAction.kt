/*
 * Sends a chosen sticker to the conversation as a sticker message via the demo repository, then
 * clears the pending reply and closes the emoji picker.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.MessageType
import chat.nco.app.data.models.QuotedMessage
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.components.DesiSticker

internal class SendStickerAction(
    private val conversationId: String,
    private val activeReplyTo: MutableState<QuotedMessage?>,
    private val showEmojiPicker: MutableState<Boolean>,
) : (DesiSticker) -> Unit {
    override fun invoke(sticker: DesiSticker) {
        DemoDataRepository.sendMessage(
            conversationId = conversationId,
            text = sticker.title,
            messageType = MessageType.DESI_STICKER,
            stickerEmoji = sticker.emoji,
            stickerCaption = "${sticker.title} • ${sticker.subtitle}",
            stickerBgColor = "${sticker.startHex},${sticker.endHex}",
            replyTo = activeReplyTo.value
        )
        activeReplyTo.value = null
        showEmojiPicker.value = false
    }
}
