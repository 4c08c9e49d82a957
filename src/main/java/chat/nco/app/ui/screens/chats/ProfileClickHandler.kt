/*
 * Click callback that forwards each invocation to the supplied onProfileClick function.
 */
package chat.nco.app.ui.screens.chats

internal class ProfileClickHandler(
    private val onProfileClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onProfileClick.invoke()
    }
}
