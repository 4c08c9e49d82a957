/*
 * Maps an index to the key of the item stored there.
 */
package chat.nco.app.ui.screens.chats

class ChatsScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
