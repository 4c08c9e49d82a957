/*
 * Pairs one run of chat text with the kind of styling that applies to it.
 */
package chat.nco.app.ui.screens.chats

data class ChatToken(
    val type: ChatTokenType,
    val content: String,
)
