/*
 * Maps a list position to key's result for the item there.
 */
package chat.nco.app.ui.screens.chats

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
