/*
 * Turns a per-item content type function into the index-based form a lazy layout asks for.
 */
package chat.nco.app.ui.components

internal class CategoryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
