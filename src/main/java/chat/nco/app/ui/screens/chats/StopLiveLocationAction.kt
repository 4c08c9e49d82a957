/*
 * Stops the message's live-location share in the demo repository when invoked as a callback.
 */
package chat.nco.app.ui.screens.chats

import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.repository.DemoDataRepository

internal class StopLiveLocationAction(
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() = perform()
    fun perform() {
        // Only valid for messages carrying a live location id; a null id throws here.
        DemoDataRepository.stopLiveLocation(message.liveLocationId!!)
    }
}
