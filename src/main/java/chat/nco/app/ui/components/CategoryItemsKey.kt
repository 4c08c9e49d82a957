/*
 * Adapts a per-item key function to lookup by index; an index outside the list throws.
 */
package chat.nco.app.ui.components

internal class CategoryItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
