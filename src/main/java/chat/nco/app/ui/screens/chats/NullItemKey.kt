/*
 * Function that ignores its item and always returns null.
 */
package chat.nco.app.ui.screens.chats

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
