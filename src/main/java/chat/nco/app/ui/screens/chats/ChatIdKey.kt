/*
 * Uses each chat's id as its key, so chats with equal ids get equal keys.
 */
package chat.nco.app.ui.screens.chats

import chat.nco.app.data.models.ChatSummary

object ChatIdKey : (ChatSummary) -> Any {
    override fun invoke(chat: ChatSummary): Any = chat.id
}
