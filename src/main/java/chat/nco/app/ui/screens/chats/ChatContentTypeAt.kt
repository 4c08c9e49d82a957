/*
 * Turns a per-chat content-type function into an index lookup on items; an index outside the list
 * throws.
 */
package chat.nco.app.ui.screens.chats

import chat.nco.app.data.models.ChatSummary

class ChatContentTypeAt(private val contentType: (chat: ChatSummary) -> Any?, private val items: List<ChatSummary>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
