/*
 * Binds a channel id to a navigation callback, giving a parameterless lambda for click handlers.
 */
package chat.nco.app.ui.screens.chats

internal class NavigateToChannelAction(
    private val onNavigateToChannel: (String) -> Unit,
    private val chId: String
) : () -> Unit {
    override fun invoke() = perform()
    fun perform() = onNavigateToChannel(chId)
}
