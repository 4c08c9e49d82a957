/*
 * Maps a list position to its item's content type; out-of-range positions throw.
 */
package chat.nco.app.ui.screens.chats

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
