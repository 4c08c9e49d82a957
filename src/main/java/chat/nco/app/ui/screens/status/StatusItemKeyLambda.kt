package chat.nco.app.ui.screens.status

// Maps a list index to the key of the item at that index.
class StatusItemKeyLambda(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
