/*
 * Function object that maps a ChatMessage to its id, typed as Any?.
 */
package chat.nco.app.ui.screens.chats

import chat.nco.app.data.models.ChatMessage

private object ChatMessageIdSelector : (ChatMessage) -> Any? {
    override fun invoke(msg: ChatMessage): Any? = msg.id
}
