/*
 * Maps an index to the content type of the item there; bad indexes throw.
 */
package chat.nco.app.ui.screens.chats

class ChatsScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
