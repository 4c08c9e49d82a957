/*
 * Maps a list index to the key of the chat at that position; an out-of-range index throws.
 */
package chat.nco.app.ui.screens.chats

import chat.nco.app.data.models.ChatSummary

class ChatKeyAt(private val key: (chat: ChatSummary) -> Any, private val items: List<ChatSummary>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
