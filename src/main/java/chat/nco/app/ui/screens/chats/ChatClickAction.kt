/*
 * Wraps a chat-click callback and one chat, so calling it with no arguments passes that chat's id.
 */
package chat.nco.app.ui.screens.chats

import chat.nco.app.data.models.ChatSummary

class ChatClickAction(private val onChatClick: (chatId: String) -> Unit, private val chat: ChatSummary) : () -> Unit {
    override fun invoke() {
                                    onChatClick(chat.id)
                                }
    }
