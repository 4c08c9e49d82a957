/*
 * Maps a chat summary to its id, returned typed as Any.
 */
package chat.nco.app.ui.screens.chats

import chat.nco.app.data.models.ChatSummary

internal object ChatsScreenChatId : (ChatSummary) -> Any {
    override fun invoke(it: ChatSummary): Any {
        return it.id
    }
}
