/*
 * Key function that returns null for any item, so no explicit key is given.
 */
package chat.nco.app.ui.components

internal object NoStickerKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
