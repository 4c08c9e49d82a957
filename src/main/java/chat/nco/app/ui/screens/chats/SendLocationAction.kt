/*
 * When invoked, sends the current location to the given conversation through DemoDataRepository.
 */
package chat.nco.app.ui.screens.chats

import chat.nco.app.data.repository.DemoDataRepository

internal class SendLocationAction(
    private val conversationId: String
) : () -> Unit {
    override fun invoke() {
        DemoDataRepository.sendCurrentLocation(conversationId)
    }
}
