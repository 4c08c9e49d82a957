/*
 * Selector function object that returns null for every item it receives.
 */
package chat.nco.app.ui.screens.chats

private object NullKeySelector : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
