/*
 * Sends the typed text, trimmed of leading and trailing whitespace, to the conversation with any
 * pending reply, then empties the input, clears the reply and closes the emoji picker.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.QuotedMessage
import chat.nco.app.data.repository.DemoDataRepository

internal class SendTextMessageAction(
    private val conversationId: String,
    private val inputText: MutableState<String>,
    private val activeReplyTo: MutableState<QuotedMessage?>,
    private val showEmojiPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        DemoDataRepository.sendMessage(
            conversationId = conversationId,
            text = inputText.value.trim(),
            replyTo = activeReplyTo.value
        )
        inputText.value = ""
        activeReplyTo.value = null
        showEmojiPicker.value = false
    }
}
