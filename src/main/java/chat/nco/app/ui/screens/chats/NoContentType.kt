/*
 * Returns null for any item, so items carry no distinct content type.
 */
package chat.nco.app.ui.screens.chats

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
