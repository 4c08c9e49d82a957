/*
 * Gives every item the same null content type, whatever its value.
 */
package chat.nco.app.ui.screens.chats

object ChatsScreenDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
