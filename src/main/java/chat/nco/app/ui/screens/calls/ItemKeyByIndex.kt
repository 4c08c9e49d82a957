/*
 * Turns a per-item key function into a key lookup by list index.
 */
package chat.nco.app.ui.screens.calls

private class ItemKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
