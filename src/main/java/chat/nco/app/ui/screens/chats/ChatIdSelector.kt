/*
 * Function object that returns a chat summary's id, typed as Any.
 */
package chat.nco.app.ui.screens.chats

import chat.nco.app.data.models.ChatSummary

internal object ChatIdSelector : (ChatSummary) -> Any {
    override fun invoke(it: ChatSummary): Any = it.id
}
