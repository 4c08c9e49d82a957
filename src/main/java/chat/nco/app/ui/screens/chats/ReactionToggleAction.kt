/*
 * Emoji callback for one message that forwards conversationId, the message's id and the chosen
 * emoji to DemoDataRepository.toggleReaction.
 */
package chat.nco.app.ui.screens.chats

import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.repository.DemoDataRepository

internal class ReactionToggleAction(
    private val conversationId: String,
    private val msg: ChatMessage
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        DemoDataRepository.toggleReaction(conversationId, msg.id, emoji)
    }
}
