/*
 * Lists the kinds of text run that a ChatToken can be labelled with.
 */
package chat.nco.app.ui.screens.chats

enum class ChatTokenType {
    PLAIN,
    BOLD,
    ITALIC,
    STRIKE,
    CODE,
    TAG,
    MENTION,
}
