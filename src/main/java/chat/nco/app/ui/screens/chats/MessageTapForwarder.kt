/*
 * Forwards a message tap straight to the supplied onMessageClick callback.
 */
package chat.nco.app.ui.screens.chats

internal class MessageTapForwarder(
    private val onMessageClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onMessageClick()
    }
}
