/*
 * Forwards an audio tap unchanged to the supplied onMessageClick callback.
 */
package chat.nco.app.ui.screens.chats

internal class AudioTapForwarder(
    private val onMessageClick: () -> Unit
) : () -> Unit {
    override fun invoke() { onMessageClick() }
}
