/*
 * Ignores its argument and always returns null, for use as a default item function.
 */
package chat.nco.app.ui.components

internal object CategoryItemsNullDefault : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
