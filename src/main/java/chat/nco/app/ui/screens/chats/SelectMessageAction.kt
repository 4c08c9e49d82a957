/*
 * Zero-argument action that stores its message in selectedMessageForAction, replacing any
 * previously selected message.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.ChatMessage

internal class SelectMessageAction(
    private val msg: ChatMessage,
    private val selectedMessageForAction: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        selectedMessageForAction.value = msg
    }
}
